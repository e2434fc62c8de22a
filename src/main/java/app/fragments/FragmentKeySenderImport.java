/*
 * Lets the user enter a server address with port and a password, fetches a PKCS12 key over a TCP
 * socket on a background thread, and saves it through KeyStoreImporterFragment. A text watcher
 * checks both fields and enables the connect button. A click puts a new ConnectThread into a
 * shared AtomicReference slot, disables the inputs and starts the thread. The thread only appends
 * status lines to a synchronized list and clears the slot when it ends. A looping UI timer
 * re-enables the inputs once the slot is empty and moves queued lines into the RecyclerView
 * adapter, one per tick, until onDestroy cancels it.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.R;
import app.kit.P12Key;

import com.google.android.material.textfield.TextInputLayout;

import d.fad7.RvAdapter;
import d.fad7.fragments.RecyclerViewFragment;
import d.kib.K;
import d.res.DickToast;
import d.res.Ru;
import d.res.UiTimer;
import d.res.Views;
import rw.Rw;
import d.sp.utils.Strings;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final
class FragmentKeySenderImport
	extends RecyclerViewFragment
		implements BaseFragment
{

private static final String ID = "FragmentKeySenderImport";

private TextInputLayout
	container__server_address;
private EditText
	edit__server_address;
private TextInputLayout
	container__password;
private EditText
	edit__password;
private View
	cmd__connect;
private final View.OnClickListener
	on_click_listener =
			this::onConnectClick;

/**
 * Shared by the worker thread, which appends, and the UI timer, which removes; iterating it needs
 * the list's own lock, as drainMessages does.
 */
private final List<MessageAdapter.TextItem> messages = Collections.synchronizedList( new ArrayList<>( 99 ) );
private MessageAdapter message_adapter;
private final UiTimer ui_timer = UiTimer.loop( this::drainMessages );

/**
 * Null means no connection is running; otherwise it holds the running thread, which resets it to
 * null in its finally block.
 */
private final AtomicReference<ConnectThread> connect_thread = new AtomicReference<>( null );

@Override
public
void onCreate( Bundle savedInstanceState )
{
	super.onCreate( savedInstanceState );
}//onCreate

@Override
public
void onDestroy()
{
ui_timer.cancel();

	super.onDestroy();
}//onDestroy

@Override
public
void onViewCreated( final View view, Bundle savedInstanceState )
{
	super.onViewCreated( view, savedInstanceState );
	container__server_address = Views.findById( view, R.id.container__server_address );
	edit__server_address      = Views.findById( view,      R.id.edit__server_address );
	container__password       = Views.findById( view, R.id.container__password );
	edit__password            = Views.findById( view,      R.id.edit__password );
	cmd__connect              = Views.findById( view, R.id.cmd__connect );
	setEmptyText( " " );//invisible text for fix view
	(message_adapter = new MessageAdapter( getContext() )).setData( new ArrayList<>( 99 ) );
	setAdapter( message_adapter );
	// One watcher serves both fields, so editing either field re-checks both and updates both
	// error labels.
	for ( final EditText edit : new EditText[]{ edit__server_address, edit__password } ) edit.addTextChangedListener( text_watcher );
	cmd__connect.setOnClickListener( on_click_listener );
}//onViewCreated

private
String get_password()
{
	return Strings.toString( edit__password.getText(), true );
}//get_password

private
String get_server_address()
{
	return Strings.toString( edit__server_address.getText(), true );
}//get_server_address

private final TextWatcher
	text_watcher = new TextWatcher()
	{
		@Override public void beforeTextChanged( final CharSequence s, final int start, final int count, final int after ){}
		@Override public void    onTextChanged ( final CharSequence s, final int  before, final int count, final int after ){}
		@Override
		public
		void afterTextChanged( final Editable e )
		{
			final boolean is_server_address_valid = is_server_address_valid();
			final boolean is_password_valid       = is_password_valid();
				container__server_address.setError( is_server_address_valid ? null : getString( R.string.text__invalid_server_address ) );
				container__password      .setError( is_password_valid       ? null : getString( R.string.text__invalid_password       ) );
				cmd__connect.setEnabled( is_server_address_valid && is_password_valid );
		}//afterTextChanged
	};//TextWatcher

private
boolean is_password_valid()
{
final String s = get_password();
	return !TextUtils.isEmpty( s );
}//is_password_valid

private
boolean is_server_address_valid()
{
final String address = get_server_address();
	return
		address != null
			&& (address.matches( "^([0-9]+\\.){3}[0-9]+:[0-9]+$" )//ip4
				|| address.matches( "^(?i)([0-9a-f]{4}\\:){7}[0-9a-f]{4}:[0-9]+$" )//full ip6 notation
				|| address.matches( "^(?i)[0-9a-f]{0,4}\\:[0-9a-f]{0,4}\\:[0-9a-f]{0,4}\\:[0-9a-f]{0,4}\\:[0-9a-f]{0,4}\\:[0-9a-f]{0,4}\\:[0-9a-f]{0,4}\\:[0-9a-f]{0,4}\\:[0-9]+$" )//short ip6 notation
				);
}//is_server_address_valid

private
void onConnectClick( final View view )
{
	if ( view.getId() == R.id.cmd__connect )
	{
		final
		ConnectThread t = new ConnectThread
			( getContext()
			, connect_thread
			, messages
			, get_server_address()
			, get_password()
			);
		for
		(;;)
		{
			// Claims the slot only if it is empty; if it is taken, the loop retries only when the
			// slot has become null meanwhile, and otherwise shows a toast and drops the unstarted
			// thread.
			if ( connect_thread.compareAndSet( null, t ) )
			{
				final View[] views = new View[]{ edit__server_address, edit__password, cmd__connect };
				for ( final View v : views )
				v.setEnabled( false );
				// Both the queued lines and the adapter's shown data are reset, so a new attempt
				// starts with an empty log.
				messages.clear();
				if ( message_adapter != null )
				{
					message_adapter.setData( new ArrayList<>( 99 ) );
				}
				t.start();
				break;
			}
			final
			ConnectThread t2 = connect_thread.get();
			if ( t2 == null )
			{
				//spin again, try again
			} else
			{
				DickToast.toast_with( getContext(), R.string.msg__unknown_error_try_again );
				break;
			}
		}//for
	}
}//onConnectClick

// Called by the UI timer: updates the inputs' state and moves one pending message into the list
private
void drainMessages()
{
// The inputs stay disabled while the slot holds a thread, and the thread clears the slot only in
// its finally block. So they re-enable only after the thread has queued its last line.
final boolean is_connect_thread_not_blocking = connect_thread.get() == null;
final View[] views = new View[]{ edit__server_address, edit__password };
	for ( final View v : views ) v.setEnabled( is_connect_thread_not_blocking );
	cmd__connect.setEnabled( is_connect_thread_not_blocking && is_server_address_valid() && is_password_valid() );
final MessageAdapter adapter = message_adapter;
	if ( adapter != null )
	{
		final List<RvAdapter.Item> list = adapter.get_data();
		if ( list != null )
		{
			// The messages lock covers the iterator and the list lock covers the adapter's data.
			// Only one line moves per tick, so a burst of status lines appears over several ticks.
			synchronized ( messages )
			{
			final Iterator<MessageAdapter.TextItem> it = messages.iterator();
				if ( it.hasNext() )
				{
					synchronized ( list )
					{
						list.add( it.next() );
						adapter.notifyDataSetChanged();
					}
					it.remove();
				}
			}
		}
	}
}//drainMessages

@Override
public
int getLayoutResourceId()
{
	return R.layout.fragment__key_sender_import;
}//getLayoutResourceId

public static final
class MessageAdapter
	extends RvAdapter
{

private
MessageAdapter( final Context context )
{
	super( context );
}//MessageAdapter

@Override
public
RecyclerView.ViewHolder makeViewHolder( final ViewGroup parent, final Class<? extends Item> type )
{
	if ( type == TextItem.class )
	{
		return new TextItemViewHolder(
			LayoutInflater.from( parent.getContext() ).
				inflate( TextItemViewHolder.LAYOUT_ID, parent, false )
			);
	} else return null;
}//makeViewHolder

public static final
class TextItemViewHolder
	extends RecyclerView.ViewHolder
{

	private static final int LAYOUT_ID = R.layout.fragment__key_sender_import__list_item__message;

	private final TextView text__date;
	private final TextView text__content;

	public
	TextItemViewHolder( final View itemView )
	{
		super( itemView );
		text__date = Views.findById( itemView, R.id.text__date );
		text__content = Views.findById( itemView, R.id.text__content );
	}//TextItemViewHolder

}//class TextItemViewHolder

@Override
public
void bindViewHolder( final RecyclerView.ViewHolder holder, final Item item )
{
	// Holders of other item types are left unbound, matching makeViewHolder, which only builds
	// text holders.
	if ( item instanceof TextItem ) bind_text_item_view_holder( (TextItemViewHolder) holder, (TextItem) item );
}//bindViewHolder

private final
void bind_text_item_view_holder( final TextItemViewHolder holder, final TextItem item )
{
	// Entries from today show the time with milliseconds; older entries show the date and time to
	// the second.
	if ( DateUtils.isToday( item.time ) )
	{
		holder.text__date.setText( TODAY_DATE_FORMAT.format( new Date( item.time ) ) );
	} else
	{
		holder.text__date.setText( NOT_TODAY_DATE_FORMAT.format( new Date( item.time ) ) );
	}
	holder.text__content.setText( item.text );
	holder.text__content.setTextColor( Ru.getColor( context, item.type.res_color ) );
}//bind_text_item_view_holder

@Override
public
void setData( final List<Item> data )
{
	super.setData( data );
}//setData

@Override
public
List<Item> get_data()
{
	return super.get_data();
}//get_data

/**
 * SimpleDateFormat instances are not thread-safe, and these shared ones are used here only from
 * binding.
 */
private static final SimpleDateFormat TODAY_DATE_FORMAT     = new SimpleDateFormat( "[HH:mm:ss.SSS]" );
private static final SimpleDateFormat NOT_TODAY_DATE_FORMAT = new SimpleDateFormat( "[yyyy-MM-dd HH:mm:ss]" );

public static
class TextItem
	implements RvAdapter.Item
{

	public enum Type
	{

		NORMAL ( R.color.fragment__key_sender_import__list_item__message__normal  ),
		WARNING( R.color.fragment__key_sender_import__list_item__message__warning ),
		;

		private final int res_color;

		Type( final int res_color )
		{
			this.res_color = res_color;
		}//Type

	}//class Type

	/**
	 * A process-wide counter gives each item a distinct id; the time is taken when the worker
	 * queues the line, not when it is shown.
	 */
	private static final AtomicLong ID_GEN = new AtomicLong();

	private final String text;
	private final Type   type;
	private final long   time = System.currentTimeMillis();
	private final long   id   = ID_GEN.getAndIncrement();

	private
	TextItem( final String text, final Type type )
	{
		this.text = text;
		this.type = type;
	}//TextItem

	@Override public long id(){ return id; }

}//class TextItem

}//class MessageAdapter

public static final
class ConnectThread
	extends Thread
{

	/**
	 * Milliseconds, used for both the connect timeout and the read timeout.
	 */
	private static final int SOCKET_TIMEOUT = 10000;
	/**
	 * Caps both the bytes taken from the socket input and the key size the server declares.
	 */
	private static final int MAX_DATA_SIZE  = 65536;
	private static final String CMD_PREFIX  = "d1b8ad63-5626a9ac-060c64cd-613146f7.";
	private static final String CMD_GET_KEY = "d1b8ad63-5626a9ac-060c64cd-613146f7.CMD_GET_KEY";

	private final Context                         context;
	private final AtomicReference<ConnectThread>  container;
	private final List<MessageAdapter.TextItem>   messages;
	private final String server_address;
	private final byte[] password;
	private Socket socket;

	private
	ConnectThread
			( final Context context
			, final AtomicReference<ConnectThread> container
			, final List<MessageAdapter.TextItem> messages
			, final String server_address
			, final String password
			)
	{
		super();
		this.context        = context;
		this.container      = container;
		this.messages       = messages;
		this.server_address = server_address;
		// String.getBytes() with no argument uses the platform default charset.
		this.password       = password.getBytes();
	}//ConnectThread

	/**
	 * Closing the socket first makes a blocked connect or read throw, so run() ends through its
	 * catch and finally blocks; the interrupt flag is set afterwards.
	 */
	@Override
	public
	void interrupt()
	{
		try
		{
			final Socket s = socket;
			if ( s != null )
			{
				s.close();
			}
		} catch ( final Throwable ex )
		{
			Log.e( "APKS#201/7.4.4", ex.getMessage(), ex );
		}

		super.interrupt();
	}//interrupt

	@Override
	public
	void run()
	{
	P12Key key;

		try
		{
			messages.add( new MessageAdapter.TextItem( context.getString( R.string.text__connecting), MessageAdapter.TextItem.Type.NORMAL ));

		// Splitting at the last colon keeps IPv6 colons in the host: "fe80:0:0:0:0:0:0:1:443"
		// gives host "fe80:0:0:0:0:0:0:1" and port 443.
		final int pos = server_address.lastIndexOf( ':' );
		InetSocketAddress address = new InetSocketAddress
			( InetAddress.getByName( server_address.substring( 0, pos ) )
			, Integer.parseInt( server_address.substring( pos + 1 ) )
			);
			socket = new Socket();
			// Set before connecting, so reads also fail after ten seconds with no data.
			socket.setSoTimeout( SOCKET_TIMEOUT );
			socket.connect( address, SOCKET_TIMEOUT );
			send_request( socket, password );
			key = read_response( socket, password );
			// If an interrupt came in after the key was read, the key is not imported.
			if ( isInterrupted() )
			{
				messages.add( new MessageAdapter.TextItem( "Interrupted!", MessageAdapter.TextItem.Type.WARNING ) );
			} else
			{
				messages.add( new MessageAdapter.TextItem( ( "Successfully received key `" + key.file_name + "`, " + K.Companion.fmt( key.data.length ) ), MessageAdapter.TextItem.Type.NORMAL ) );
				messages.add( new MessageAdapter.TextItem( ( "Importing into database..." )                                                                              , MessageAdapter.TextItem.Type.NORMAL ) );
				import_key( context, key );
				messages.add( new MessageAdapter.TextItem( ( "DONE" )                                                                                                    , MessageAdapter.TextItem.Type.NORMAL ) );
			}
		} catch ( final Throwable ex )
		{
			// Any failure, including parse, timeout and protocol errors, becomes one warning line;
			// a blank message falls back to the generic retry text.
			final String text = Strings.toString( ex.getMessage(), true );
			messages.add( new MessageAdapter.TextItem( TextUtils.isEmpty( text ) ? context.getString( R.string.msg__unknown_error_try_again ) : text, MessageAdapter.TextItem.Type.WARNING ) );
			Log.e( "APKS#201/7.4.4", text, ex );
		} finally
		{
			try
			{
				final Socket s = socket;
				if ( s != null ) s.close();
			} catch ( final Throwable ex )
			{
				Log.e( "APKS#201/7.4.4", ex.getMessage(), ex );
			}
			// Clearing the slot last lets the UI timer re-enable the inputs and lets a later click
			// start a new thread.
			container.set( null );
		}
	}//run

	private static
	void import_key( final Context context, final P12Key key )
			throws Throwable
	{
	// For example "key.pfx" becomes "key.p12", "my key.v 2" becomes "my key.v 2.p12", and ".pfx"
	// (dot at index 0) becomes ".pfx.p12".
	final int pos = key.file_name.lastIndexOf( '.' );
		// drop the extension, unless the part after the last dot contains a space
		KeyStoreImporterFragment.save
			( context
			, ( pos > 0 && key.file_name.substring( pos ).indexOf( ' ' ) < 0 ? key.file_name.substring( 0, pos ) : key.file_name ) + ".p12"
			, "p12"
			, key.data
			, "PKCS12"
			, key.password
			, key.alias
			, key.alias_password
			, key.alias_expiration_date
			);
	}//import_key

	private static
	void send_request( final Socket socket, final byte[] password )
			throws Throwable
	{
	// The request is a single UTF-written command string, passed through an Rw wrapper that gets
	// the password as both arguments; flush sends it before the response is read.
	DataOutputStream stream = new DataOutputStream( Rw.make_encrypting_output_stream( socket.getOutputStream(), password, password ));
		stream.writeUTF( CMD_GET_KEY );
		stream.flush();
	}//send_request

	private static
	P12Key read_response( final Socket socket, final byte[] password )
			throws Throwable
	{
	// Expected order: the echoed command, a boolean for key availability, then file name, key
	// password, alias and alias password as UTF strings, a long expiration date, an int byte count
	// and the key bytes; a different echoed command is reported as a wrong password.
	DataInputStream stream = new DataInputStream( Rw.make_decrypting_input_stream( Rw.take( socket.getInputStream(), MAX_DATA_SIZE ), password, password ));
		if ( CMD_GET_KEY.equals( stream.readUTF() ) )
		{
			if ( stream.readBoolean() )//is key available
			{
				final String file_name = stream.readUTF();
				final char[] key_password = stream.readUTF().toCharArray();
				final String alias = stream.readUTF();
				final char[] alias_password = stream.readUTF().toCharArray();
				final long alias_expiration_date = stream.readLong();
				final int data_size = stream.readInt();
				// The declared size is checked against the cap before the array is allocated.
				if ( data_size > MAX_DATA_SIZE ) throw new RuntimeException( "Data too large: " + K.Companion.fmt( data_size ) + ", max allowed: " + K.Companion.fmt( MAX_DATA_SIZE ) );
				final byte[] data = new byte[ data_size ];
					stream.readFully( data );
				final P12Key pfx = new P12Key( file_name, key_password, alias, alias_password, alias_expiration_date, data );
				return pfx;
			} else
			{
				throw new RuntimeException( "There is no key available" );
			}
		} else
		{
			throw new RuntimeException( "Wrong password" );
		}//if
	}//read_response

}//class ConnectThread

}//class FragmentKeySenderImport
