/*
 * A Kotlin one-argument function chosen by id: id 0 reads the first line of an InputStream as
 * UTF-8 and trims it, and any other id ignores its argument and returns ProgressAction.Continue.
 */
package d.argon2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import kotlin.jvm.functions.Function1;

public final class Argon2Function implements Function1 {
   public final int id;

   public Argon2Function(int id) {
      this.id = id;
   }

   @Override
   public final Object invoke(Object o) {
      switch(this.id) {
      case 0:
         // as VERSION reads its resource: the first line, trimmed
         try {
            // An empty stream makes readLine return null, so trim throws NullPointerException.
            return new BufferedReader(new InputStreamReader((InputStream)o, StandardCharsets.UTF_8)).readLine().trim();
         } catch (IOException e) {
            throw new UncheckedIOException(e);
         }
      default:
         // as Argon2.hash's default progress: go on
         return ProgressAction.Continue;
      }
   }
}
