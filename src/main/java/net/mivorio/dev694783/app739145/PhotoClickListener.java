/*
 * A single-method callback that receives the position of the tapped photo in the index.
 */
package net.mivorio.dev694783.app739145;

/**
 * Told which photo of the index was tapped, by its position.
 */
public interface PhotoClickListener
{
	void onPhotoSelected(int position);
}
