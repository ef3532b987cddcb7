// Stand-in for the cropping library's load callback, which no registry serves.
package ads.support;

public interface ImageLoadListener {

	void onSuccess();

	void onError();
}
