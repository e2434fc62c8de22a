package d.res;

import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;

/**
 * Класс вспомогательных функций для объекта Bundle
 *
 * @see android.os.Bundle
 * @see Parcelable
 */
public final class DickBundle
{
    private DickBundle() { /* nothing */ }

    //------------------------------------------------------------------------------------------------------------------
    /**
     * Получить Parcelable по ключу key и типу типу clazz из Bundle bundle
     *
     * @param bundle Bundle, из которого нужно получить Parcelable
     * @param key Ключ, по которому в Bundle bundle ищется Parcelable
     * @param clazz Тип Parcelable, который нужно получить
     * @return Parcelable по ключу key и типу clazz из Bundle bundle
     */
    @SuppressWarnings("unchecked")
    public static <T extends Parcelable> T get_parcelable(Bundle bundle, String key, Class<? extends Parcelable> clazz)
    {
        // API 33 adds the typed overload that checks clazz. Older versions use the untyped call,
        // where clazz is ignored.
        if (Build.VERSION.SDK_INT >= 33)
        {
            return (T) bundle.getParcelable(key, clazz);
        }
        else
        {
            // The unchecked generic cast means a wrong stored type only fails with
            // ClassCastException where the caller assigns the result.
            return bundle.getParcelable(key);
        }
    }

    //------------------------------------------------------------------------------------------------------------------
}
