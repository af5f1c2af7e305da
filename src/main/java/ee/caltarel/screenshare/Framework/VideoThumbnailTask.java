package ee.caltarel.screenshare.Framework;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

/**
 * Builds a video thumbnail off the main thread. It shows the thumbnail only if the ImageView still
 * carries the tag seen at construction, so a reused row never gets another video's image.
 */
public class VideoThumbnailTask extends AsyncTask<Object,Object,Object>
{
   private ImageView imageView;
   private String originalTag;

   @Override
   protected Object doInBackground(Object[] params) {
      return createThumbnail(params);
   }

   protected void onPostExecute( Object result ) {
      this.showThumbnail( (Bitmap)result );
   }


   String path;

   public VideoThumbnailTask(ImageView iv,String path){
      imageView = iv;
      this.path=path;
      // The view's tag must be set before construction, because a null tag throws here.
      originalTag = iv.getTag().toString();
   }

   /**
    * Create and return a bitmap thumbnail.
    * Override to customize as required.
    * @param params Leave this alone.
    */
   protected Bitmap createThumbnail(Object... params)
   {
      return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MICRO_KIND);
   }

   /**
    * Show a thumbnail.
    * Override to customize as required.
    * @param bitmap The thumbnail Bitmap or null if thumbnail creation failed.
    */
   protected void showThumbnail( Bitmap bitmap ) {
      // A changed tag means the view now shows another item, so the result is dropped. A null
      // bitmap hides the view.
      if ( imageView.getTag().toString().equals( originalTag ) ) {
         if ( bitmap != null && imageView != null) {
            imageView.setVisibility( View.VISIBLE );
            imageView.setImageBitmap( bitmap );
         } else {
            imageView.setVisibility( View.INVISIBLE );
         }
      }
   }

}
