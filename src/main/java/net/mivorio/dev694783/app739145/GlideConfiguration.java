package net.mivorio.dev694783.app739145;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule 
{
  @Override
  public final void a(GlideBuilder iUseColorBackground) 
	{
		// Decodes images at 32 bits per pixel instead of RGB_565.
		iUseColorBackground.decodeFormat = DecodeFormat.PREFER_ARGB_8888;		
  }
}
