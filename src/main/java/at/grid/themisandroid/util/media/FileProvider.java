/*
 * Subclasses the support FileProvider unchanged, giving the app its own provider class.
 */
package at.grid.themisandroid.util.media;

public class FileProvider extends android.support.v4.content.FileProvider {
}
