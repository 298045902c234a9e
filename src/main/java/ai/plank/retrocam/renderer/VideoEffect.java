package ai.plank.retrocam.renderer;

import android.content.Context;
import android.net.Uri;

/**
 * An overlay effect: the overlay clip, a raw resource of this app, and how it lays out.
 */
public class VideoEffect {
  private final String name;
  private final BlendMode blendMode;
  private final Uri uri;
  private final boolean super8;
  private final boolean borderless;

  public VideoEffect(Context context, String name, BlendMode blendMode, int rawId, boolean super8, boolean borderless) {
    this.name = name;
    this.blendMode = blendMode;
    this.uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + rawId);
    this.super8 = super8;
    this.borderless = borderless;
  }

  public Uri getUri() {
    return uri;
  }

  public boolean isSuper8() {
    return super8;
  }

  public boolean isBorderless() {
    return borderless;
  }
}
