package lu.aldeza.push;

import java.util.Arrays;
import java.util.List;

/**
 * Push settings of the build.
 */
public final class BuildConfig {
  public static final List<String> pushSubscriptions = Arrays.asList("grevenmacher");
}
