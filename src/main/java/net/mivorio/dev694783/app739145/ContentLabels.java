/*
 * Turns a label id into a string from the audio_content_labels array; any id outside the array,
 * such as -1 or the array length, falls back to index 0.
 */
package net.mivorio.dev694783.app739145;

import android.content.Context;

/**
 * Names the kind of content a screen plays ("audio"), by an index into audio_content_labels.
 */
public final class ContentLabels {
	private ContentLabels() {
	}

	public static int getDefaultId(Context context) {
		return 0;
	}

	public static String getLabel(Context context, int id) {
		String[] labels = context.getResources().getStringArray(R.array.audio_content_labels);
		return labels[id >= 0 && id < labels.length ? id : getDefaultId(context)];
	}
}
