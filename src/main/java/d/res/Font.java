/*
 * Describes a font by its source URI, display name, offsets, paddings, style bits and optional
 * extra data of a caller-chosen type. Instances are built from style resources, either singly
 * through fromStyle or from an array of style ids through fromArray, with an optional DataParser
 * supplying the extra data. They can also be passed through a Parcel. The typeface is loaded on
 * the first getTypeface call and cached, and equality rests on the URI alone.
 */
package d.res;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Font<Data> implements Parcelable
{
    /**
     * Supplies the extra data for a style resource. The TYPE_ constants are the tags written
     * before that data in a Parcel.
     */
    public interface DataParser<Data>
    {
        int TYPE_UNKNOWN = 0;
        int TYPE_PARCELABLE = 1;
        int TYPE_SERIALIZABLE = 2;
        
        Data parseStyle(Context context, int font_style_resource);
    }
    
    public static final int STYLE_NORMAL = 0;
    /**
     * These bit flags are combined in style, so for example 3 means bold and italic.
     */
    public static final int STYLE_BOLD   = 1 << 0;
    public static final int STYLE_ITALIC = 1 << 1;
    
    public static final Parcelable.Creator<Font> CREATOR = new Parcelable.Creator<Font>()
    {
        @Override
        public Font createFromParcel(Parcel parcel)
        {
            return new Font(parcel);
        }
        
        @Override
        public Font[] newArray(int size)
        {
            return new Font[size];
        }
    };
    
    public final Uri    uri;
    public final String displayName;
    
    public final float dx;
    public final float dy;

    public final float paddingLeft;
    public final float paddingTop;
    public final float paddingRight;
    public final float paddingBottom;
    
    public final int style;
    
    public final Data data;
    
    /**
     * It is cached by the first getTypeface call and not written to the Parcel, so an unparcelled
     * copy loads it again.
     */
    private Typeface typeface;
    
    public Font(
            Uri uri,
            String displayName,
            float dx,
            float dy,
            float paddingLeft,
            float paddingTop,
            float paddingRight,
            float paddingBottom,
            int style,
            Data data
    )
    {
        this.uri = uri;
        this.displayName = displayName;
        this.dx = dx;
        this.dy = dy;
        this.paddingLeft = paddingLeft;
        this.paddingTop = paddingTop;
        this.paddingRight = paddingRight;
        this.paddingBottom = paddingBottom;
        this.style = style;
        this.data = data;
    }
    
    /**
     * Fields are read in the same order writeToParcel writes them, so changing one side without
     * the other misreads every later field.
     */
    public Font(Parcel parcel)
    {
        this.uri = parcel.readParcelable(Uri.class.getClassLoader());
        this.displayName = parcel.readString();
        this.dx = parcel.readFloat();
        this.dy = parcel.readFloat();
        this.paddingLeft = parcel.readFloat();
        this.paddingTop = parcel.readFloat();
        this.paddingRight = parcel.readFloat();
        this.paddingBottom = parcel.readFloat();
        this.style = parcel.readInt();
        
        // The tag written by writeToParcel chooses how data is read back, and an unknown tag
        // leaves data null.
        switch(parcel.readInt())
        {
            case DataParser.TYPE_PARCELABLE:
            {
                // The data is read with Font's class loader, so its class must be reachable from
                // that loader.
                this.data = parcel.readParcelable(Font.class.getClassLoader());
                
                break;
            }
            case DataParser.TYPE_SERIALIZABLE:
            {
                this.data = (Data) parcel.readSerializable();
                
                break;
            }
            default:
            case DataParser.TYPE_UNKNOWN:
                data = null;
        }
    }
    
    public static <Data> Font<Data>[] fromArray(Context context, int res_id)
    {
        return fromArray(context, res_id, null);
    }

    public static <Data> Font<Data>[] fromArray(Context context, int res_id, DataParser<Data> data_parser)
    {
        final Resources        resources    = context.getResources();
        final TypedArray       typedArray   = resources.obtainTypedArray(res_id);
        final Font<Data>[]     result_array;
        
        try
        {
            final int arrayLength = typedArray.length();
            
            // Each array entry is treated as a style resource id, and an entry that is not a
            // reference reaches fromStyle as id 0.
            result_array = new Font[arrayLength];
            
            for(int i = 0; i < arrayLength; i++)
            {
                result_array[i] =
                        fromStyle(
                                context,
                                typedArray.getResourceId(i, 0),
                                data_parser
                        );
            }
        } finally
        {
            // Recycling in finally returns the TypedArray even when one style fails to parse.
            typedArray.recycle();
        }
        
        return result_array;
    }
    
    public static <Data> Font<Data> fromStyle(Context context, int res_id)
    {
        return fromStyle(context, res_id, null);
    }
    
    public static <Data> Font<Data> fromStyle(Context context, int res_id, DataParser<Data> data_parser)
    {
        // The style is read against the Res_f869b0ab_Font attribute set. Missing floats default to
        // 0 and a missing style defaults to STYLE_NORMAL.
        final TypedArray typedArray = context.obtainStyledAttributes(res_id, R.styleable.Res_f869b0ab_Font);
        
        try
        {
            // The data parser receives the same style id, so it can read its own attributes from
            // that style.
            return new Font<>(
                    Uri.parse(typedArray.getString(R.styleable.Res_f869b0ab_Font_res_f869b0ab__uri)),
                    typedArray.getString(R.styleable.Res_f869b0ab_Font_res_f869b0ab__display_name),
                    typedArray.getFloat(R.styleable.Res_f869b0ab_Font_res_f869b0ab__dx, 0F),
                    typedArray.getFloat(R.styleable.Res_f869b0ab_Font_res_f869b0ab__dy, 0F),
                    typedArray.getFloat(R.styleable.Res_f869b0ab_Font_res_f869b0ab__padding_left, 0F),
                    typedArray.getFloat(R.styleable.Res_f869b0ab_Font_res_f869b0ab__padding_top, 0F),
                    typedArray.getFloat(R.styleable.Res_f869b0ab_Font_res_f869b0ab__padding_right, 0F),
                    typedArray.getFloat(R.styleable.Res_f869b0ab_Font_res_f869b0ab__padding_bottom, 0F),
                    typedArray.getInteger(R.styleable.Res_f869b0ab_Font_res_f869b0ab__font__style, STYLE_NORMAL),
                    data_parser != null ? data_parser.parseStyle(context, res_id) : null
            );
        } finally
        {
            typedArray.recycle();
        }
    }
    
    @Override
    public int describeContents()
    {
        return 0;
    }
    
    @Override
    public boolean equals(Object object)
    {
        // Two fonts are equal when their URIs are equal, whatever their name, offsets, style or
        // data, and hashCode matches this.
        if(object instanceof Font)
        {
            return this.uri.equals(((Font) object).uri);
        }
        else
        {
            return false;
        }
    }
    
    @Override
    public int hashCode()
    {
        return this.uri.hashCode();
    }
    
    public Typeface getTypeface(Context context)
    {
        // The typeface is built on the first call and reused, so the context is only needed then.
        if(this.typeface == null)
        {
            // A file: URI loads from its filesystem path. Any other URI string is taken as a path
            // inside the app's assets, for example fonts/a.ttf.
            if("file".equals(uri.getScheme()))
            {
                this.typeface =
                        Typeface.createFromFile(
                                uri.getPath()
                        );
            }
            else
            {
                this.typeface =
                        Typeface.createFromAsset(
                                context.getAssets(),
                                uri.toString()
                        );
            }
        }
        
        return this.typeface;
    }
    
    @Override
    public String toString()
    {
        // Returns the display name, or null when none was set.
        if(this.displayName != null)
        {
            return this.displayName.toString();
        }
        else
        {
            return null;
        }
    }
    
    public int toTypefaceStyle()
    {
        final boolean bold;
        final boolean italic;
        
        // Maps the style bits to Typeface constants: style 2 gives ITALIC, 3 gives BOLD_ITALIC,
        // and other bits are ignored.
        bold   = (this.style & STYLE_BOLD) == STYLE_BOLD;
        italic = (this.style & STYLE_ITALIC) == STYLE_ITALIC;
        
        if(bold && italic)
        {
            return Typeface.BOLD_ITALIC;
        }
        else
        if(bold)
        {
            return Typeface.BOLD;
        }
        else
        if(italic)
        {
            return Typeface.ITALIC;
        }
        else
        {
            return Typeface.NORMAL;
        }
    }
    
    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        parcel.writeParcelable(this.uri, flags);
        parcel.writeString(this.displayName);
        parcel.writeFloat(this.dx);
        parcel.writeFloat(this.dy);
        parcel.writeFloat(this.paddingLeft);
        parcel.writeFloat(this.paddingTop);
        parcel.writeFloat(this.paddingRight);
        parcel.writeFloat(this.paddingBottom);
        parcel.writeInt(this.style);
        
        // Parcelable is checked first, so data that is both Parcelable and Serializable is written
        // as Parcelable. Anything else, including null, is tagged unknown and reads back as null.
        if(data instanceof Parcelable)
        {
            parcel.writeInt(DataParser.TYPE_PARCELABLE);
            parcel.writeParcelable((Parcelable) this.data, flags);
        }
        else
        if(data instanceof Serializable)
        {
            parcel.writeInt(DataParser.TYPE_SERIALIZABLE);
            parcel.writeSerializable((Serializable) this.data);
        }
        else
        {
            parcel.writeInt(DataParser.TYPE_UNKNOWN);
        }
    }
}
