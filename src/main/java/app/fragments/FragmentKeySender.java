/*
 * Hosts a two-page ViewPager with the key-import and setup fragments, and keeps it in step with a
 * bottom navigation bar. Tapping a nav item makes the adapter look up the page whose class matches
 * and move the pager to it. Swiping the pager makes the page-change listener select the matching
 * nav item. While the nav item is set from code, the listener is detached so the two views do not
 * drive each other. The adapter and pager exist only after onCreateView and onViewCreated have
 * run.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.R;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import d.fad7.ActivityWithFragments;
import d.fad7.Fad7;
import d.res.Views;

import java.util.ArrayList;
import java.util.List;

public final
class FragmentKeySender
	extends Fad7
		implements BaseFragment
{

private BottomNavigationView container__bottom_cmds;
/**
 * Kept in a field so the same listener instance can be detached and reattached around selections
 * made from code.
 */
private final BottomNavigationView.OnNavigationItemSelectedListener
	on_navigation_item_selected_listener_of__container__bottom_cmds = this::onNavigationItemSelected;
private ViewPager pager;
private FragmentAdapter fragment_adapter;

public
class FragmentAdapter
	extends FragmentStatePagerAdapter
{

/**
 * Page order is fixed by the constructor: index 0 is the import page and index 1 the setup page,
 * and both the pager positions and the nav mapping depend on it.
 */
private final List<ActivityWithFragments.FragmentInfo<Fad7>>	fragments;

public
FragmentAdapter( FragmentManager fm )
{
super( fm );

	final List<ActivityWithFragments.FragmentInfo<Fad7>> fgmts = new ArrayList<>();
		fgmts.add( new ActivityWithFragments.FragmentInfo<>( FragmentKeySenderImport .class ) );
		fgmts.add( new ActivityWithFragments.FragmentInfo<>( FragmentKeySenderSetup  .class ) );
	fragments = fgmts;
}//FragmentAdapter

@Override
public Fragment
getItem( int position )
{
	// A new fragment instance is built from the stored class each time the state adapter asks for
	// a page.
	return fragments.get( position ).newFragment();
}//getItem

@Override
public int
getCount()
{
	return fragments.size();
}//getCount

public boolean
selectFragment( Class<? extends Fragment> fragment, final ViewPager pager )
{
	// Linear search by exact class identity; when no page has that class it returns false and
	// leaves the pager where it was.
	final List<ActivityWithFragments.FragmentInfo<Fad7>> fgmts = fragments;
	for( int i = 0; i < fgmts.size(); ++i )
	if ( fgmts.get( i ).cls == fragment )
	{
		pager.setCurrentItem( i );
		return true;
	}
	return false;
}//selectFragment

}//class FragmentAdapter

private boolean
onNavigationItemSelected( final MenuItem item )
{
	Views.tryToFuckTheSoftKeyboard( getContext() );
final FragmentAdapter fgm_adpt = fragment_adapter;

	// Only the import and how-to items are handled, and any other id returns false so the bar does
	// not mark it selected; if the adapter is still null, the item is still reported as handled
	// but the pager does not move.
	final int id = item.getItemId();
	{
		if ( id == R.id.cmd__import ) {
			if ( fgm_adpt != null )
			fgm_adpt.selectFragment( FragmentKeySenderImport.class, pager );
		}
		else
		if ( id == R.id.cmd__how_to ) {
			if ( fgm_adpt != null )
			fgm_adpt.selectFragment( FragmentKeySenderSetup .class, pager );
		}

		else return  false;
	}//if
	return true;

}//onNavigationItemSelected

@Override
public
void onCreate( Bundle savedInstanceState )
{
	super.onCreate( savedInstanceState );
}//onCreate

@Override
public
View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
{
	if ( getShowsDialog() )
	if ( !isUsedForAlertDialog( inflater ) )
	{
		return null;//in dialog mode, only alert dialogs are supported
	}

	final
	View view = inflater.inflate( R.layout.fragment__key_sender, container, false );
	pager = Views.findById( view, R.id.pager );
	container__bottom_cmds = Views.findById( view, R.id.container__bottom_cmds );
	return view;
}//onCreateView

@Override
public
void onViewCreated( final View view, Bundle savedInstanceState )
{
	super.onViewCreated( view, savedInstanceState );

	// The child fragment manager ties the page fragments to this fragment's lifecycle rather than
	// the activity's.
	final FragmentAdapter fgm_adpt = fragment_adapter = new FragmentAdapter( getChildFragmentManager() );
		pager.setAdapter( fgm_adpt );
		pager.addOnPageChangeListener( new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public
			void onPageSelected( final int position )
			{
				super.onPageSelected( position );
				final FragmentAdapter fgm_adpt = fragment_adapter;
				if ( fgm_adpt != null )
				if ( position < fgm_adpt.getCount() )
				{
					// Detaching first stops setSelectedItemId from calling
					// onNavigationItemSelected, which would call setCurrentItem again for the page
					// already shown.
					container__bottom_cmds.
						setOnNavigationItemSelectedListener( null );
					final Class<?> cls = fgm_adpt.fragments.get( position ).cls;
					if ( FragmentKeySenderImport.class == cls ) container__bottom_cmds.setSelectedItemId( R.id.cmd__import );
					else
					if ( FragmentKeySenderSetup. class == cls ) container__bottom_cmds.setSelectedItemId( R.id.cmd__how_to );
					container__bottom_cmds.
						setOnNavigationItemSelectedListener( on_navigation_item_selected_listener_of__container__bottom_cmds );
				}
			}//onPageSelected
		} );
	// First attach; from here on the listener is only detached briefly inside onPageSelected.
	container__bottom_cmds.setOnNavigationItemSelectedListener( on_navigation_item_selected_listener_of__container__bottom_cmds );
}//onViewCreated

}//class FragmentKeySender
