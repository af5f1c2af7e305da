/*
 * Backs a list view of recorded video files, each held as a java.net.URI. getView fills a new or
 * recycled row with the file's name, duration and size from ScreenShareHelper, and starts a
 * VideoThumbnailTask for its thumbnail. It also wires three actions: play through a FileProvider
 * content URI, share through ScreenShareHelper.scanAndShareVideo, and delete after a confirmation
 * dialog. addVideo and removeVideo change the list and call notifyDataSetChanged so the view
 * redraws.
 */
package ee.caltarel.screenshare.Framework;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ee.caltarel.screenshare.R;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;

public class VideoListAdapter extends BaseAdapter
{
    /**
     * Entries must be file: URIs, because getView passes them to the File(URI) constructor, which
     * rejects other schemes with IllegalArgumentException.
     */
    private ArrayList<URI> uris = new ArrayList<URI>();
    /**
     * Created lazily from the first parent's context and reused for every later row.
     */
    LayoutInflater inflater;

    public VideoListAdapter()
    {
        super();
    }

    @Override
    public int getCount()
    {
        return uris.size();
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        return getVideoUri(position);
    }

    public void addVideo(URI url)
    {
        uris.add(url);
        this.notifyDataSetChanged();
    }

    public void removeVideo(int index)
    {
        // Later items shift down one place; an index outside the list throws
        // IndexOutOfBoundsException.
        uris.remove(index);
        this.notifyDataSetChanged();
    }

    public URI getVideoUri(int position)
    {
        return uris.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position serves as the id, so ids of later rows change after a removal.
        return position;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        final Context context = parent.getContext();

        if (inflater == null)
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A recycled row keeps its old views; the texts, tag and click listeners below replace the
        // previous file's values on each bind.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.video_list_row, null);

        final URI uri = getVideoUri(position);
        if (uri != null)
        {
            final File file = new File(uri);

            TextView nameView = (TextView) convertView.findViewById(R.id.videoName);
            nameView.setText(file.getName());

            TextView duration = (TextView) convertView.findViewById(R.id.videoDuration);
            duration.setText(ScreenShareHelper.getVideoDuration(file));

            TextView size = (TextView) convertView.findViewById(R.id.videoSize);
            size.setText(ScreenShareHelper.formatFileSize(file));

            ImageView iv = (ImageView) convertView.findViewById(R.id.videoThumbnail);
            // The thumbnail starts hidden and is tagged with this file's path. The task compares
            // this tag before showing its bitmap, so a row rebound to another file ignores the
            // older result.
            iv.setVisibility(View.INVISIBLE);
            iv.setTag(file.getPath());

            //ensures that Async thread is not doing its work on aborted/recycled views
            VideoThumbnailTask thumbTask = new VideoThumbnailTask(iv,file.getPath());

            // A new task starts on every bind, including rebinds of the same row while scrolling.
            thumbTask.execute();

            // Tapping the thumbnail area opens the video in an external player.
            FrameLayout thumbnailBox = (FrameLayout) convertView.findViewById(R.id.thumbnail);
            thumbnailBox.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // setDataAndType replaces the data given to the constructor and marks the
                    // content as "video/mp4". The player reads the file through the app's
                    // FileProvider, as a file: URI may not leave the app.
                    Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    i.setDataAndType(uri, "video/mp4");
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(i);
                }
            });

            ImageView shareButton = (ImageView) convertView.findViewById(R.id.shareButton);
            shareButton.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // Shares by file name and full path.
                    ScreenShareHelper.scanAndShareVideo(context, file.getName(), file.getPath());
                }
            });

            ImageView deleteButton = (ImageView) convertView.findViewById(R.id.deleteButton);
            deleteButton.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    new AlertDialog.Builder(context)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle("Deleting video")
                            .setMessage("Are you sure you want to delete this video ?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Deletes the file on disk, then drops the entry at the
                                    // position captured when this row was bound, and refreshes the
                                    // list.
                                    file.delete();
                                    removeVideo(position);
                                }
                            })
                            .setNegativeButton("No", null)
                            .show();
                }
            });
        }

        return convertView;
    }


}
