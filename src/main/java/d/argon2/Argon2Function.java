package d.argon2;

import java.io.InputStream;

import kotlin.jvm.functions.Function1;

public final class Argon2Function implements Function1 {
   public final int id;

   public Argon2Function(int id) {
      this.id = id;
   }

   @Override
   public final Object invoke(Object o) {
      // id 0 reads a version line from an InputStream; any other id reports progress from a
      // Double.
      switch(this.id) {
      case 0:
         return MainKt.readVersionLine((InputStream)o);
      default:
         return Argon2.defaultProgress((Double)o);
      }
   }
}
