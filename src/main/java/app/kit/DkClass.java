package app.kit;

import android.os.Build;

import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;

public final class DkClass {
    private DkClass() {
    }

    public static <A extends Annotation> A get_declared_annotation(Class<?> cls,
                                                                   Class<A> annotationType) {
        return cls.getDeclaredAnnotation(annotationType);
    }// get_declared_annotation()

    public static <A extends Annotation> A get_declared_annotation(AccessibleObject acc_obj,
                                                                   Class<A> annotationType) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return acc_obj.getDeclaredAnnotation(annotationType);

        //
        // ON ANDROID < 26:
        //

        if (annotationType != null) {
            final Annotation[] annotations = acc_obj.getDeclaredAnnotations();
            if (annotations != null)
                for (final Annotation a : annotations)
                    if (a.annotationType()
                            .equals(annotationType))
                        return (A) a;
        }

        return null;
    }// get_declared_annotation()
}// DkClass
