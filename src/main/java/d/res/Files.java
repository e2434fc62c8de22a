package d.res;

import android.content.Context;
import android.util.Log;

import java.io.File;

public final class Files
{
    //------------------------------------------------------------------------------------------------------------------
    private static final char EXT_SEPARATOR = '.';
    
    public static final String EXT_APK = "apk";
    
    public static final String EXT_JAR = "jar";
    
    public static final String EXT_OGG = "ogg";
    
    public static final String EXT_ZIP = "zip";
    //-------------------------------------------------------------------------------------------------------------------
    /**
     * Заменить расширение файла на ext
     *
     * @param fileName Имя файла, у которого нужно заменить расширение
     * @param ext Новое расширение
     *
     * @return Имя файла с новым расширением
     *
     */
    public static String change_ext(String fileName, String ext)
    {
        // Only a dot after index 0 counts as an extension. For example, "a.tar.gz" with "zip"
        // gives "a.tar.zip", "readme" gives "readme.zip", and ".nomedia" gives ".nomedia.zip".
        final int lastDotIndex = fileName.lastIndexOf(EXT_SEPARATOR);

        final String newFileName =
                new StringBuilder().
                        append(lastDotIndex > 0 ? fileName.substring(0, lastDotIndex) : fileName).
                        append(EXT_SEPARATOR).
                        append(ext).
                        toString()
                ;

        return newFileName;
    }
    //-------------------------------------------------------------------------------------------------------------------
    public static final String FILE_NAME_NOMEDIA = ".nomedia";
    //-------------------------------------------------------------------------------------------------------------------
    private Files() { /* nothing */ }

    //------------------------------------------------------------------------------------------------------------------
    /**
     * Убрать расширение из имени файла
     *
     * @param fileName имя файла, у которого нужно убрать расширение
     *
     * @return имя файла без расширения
     */
    public static String remove_ext(String fileName)
    {
        // Same rule as change_ext: "archive.apk" gives "archive", while "readme" and ".nomedia"
        // come back unchanged.
        final int last_separator_index = fileName.lastIndexOf(EXT_SEPARATOR);
        
        final String newFileName;

        if(last_separator_index <= 0)
        {
            newFileName = fileName;
        }
        else
        {
            newFileName = fileName.substring(0, last_separator_index);
        }

        return newFileName;
    }

    /**
     * Проверить папку на наличие файла .nomedia и создать его, если файл не найден
     *
     * @param context Контекст, из которого можно получить папку
     * @param type Тип разделяемой папки
     *
     * @return Папка folder
     *
     * @see Context#getExternalFilesDir(String)
     */
    public static File make_external_dir(Context context, String type)
    {
        // result is used without a null check, so this needs external storage to be available.
        final File result = context.getExternalFilesDir(type);

        if(!result.isDirectory())
        {
            // The mkdirs result is ignored. A failure shows up when the marker file is created
            // below.
            result.mkdirs();
        }

        final File no_media_file = new File(result, FILE_NAME_NOMEDIA);

        if(!no_media_file.exists())
        {
            // A failure to create .nomedia is only logged. The directory is returned either way.
            try
            {
                no_media_file.createNewFile();
            } catch(Throwable thr)
            {
                Log.e(D.TAG, thr.getMessage(), thr);
            }
        }

        return result;
    }
}
