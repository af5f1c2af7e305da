/*
 * Shows a two-tab preference dialog for choosing a custom logo, either text with a size and font
 * style or an image with a maximum size. The selected logo is written through ScreenShareHelper
 * only when the dialog is confirmed. onBindDialogView fills every control from the stored
 * settings. Picking an image goes through the system chooser to onActivityResult, which decodes
 * the picture, saves a PNG copy and keeps its path in imagePath. onDialogClosed then saves only
 * the values of the tab that is showing, so the stored logo type follows the tab the user left
 * open.
 */
package ee.caltarel.screenshare.Fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.text.InputFilter;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import ee.caltarel.screenshare.Framework.RangeInputFilter;
import ee.caltarel.screenshare.Framework.ScreenShareHelper;
import ee.caltarel.screenshare.R;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CustomLogoDialogFragment extends PreferenceDialogFragmentCompat {

    /**
     * Its current tab decides what is saved when the dialog closes: index 0 is the text logo and
     * index 1 is the image logo.
     */
    private TabHost tabHost;
    EditText logoTextInput, logoTextSizeInput;
    Spinner fontSpinner;
    TextView selectedImageLabel, maxSizeLabel;
    SeekBar maxSizeSeekBar;
    String imagePath;

    private FirebaseAnalytics analytics;

    /**
     * Passes the preference key under the argument name "key", which is the name the preference
     * dialog base class reads to find the preference it edits.
     */
    public static CustomLogoDialogFragment newInstance(Preference preference){
        CustomLogoDialogFragment fragment = new CustomLogoDialogFragment();
        Bundle args = new Bundle(1);
        args.putString("key", preference.getKey());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.analytics = FirebaseAnalytics.getInstance(getActivity());
        this.analytics.setCurrentScreen(getActivity(), "CustomLogoPreferenceFragment", null);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // setup must run before any tab is added, because this TabHost is found by id and is not
        // hosted by a TabActivity.
        tabHost = (TabHost) view.findViewById(R.id.tabHost);
        tabHost.setup();

        TabHost.TabSpec textTab=tabHost.newTabSpec("0");
        textTab.setIndicator("Text");
        textTab.setContent(R.id.linearLayout);
        tabHost.addTab(textTab);

        TabHost.TabSpec imageTab=tabHost.newTabSpec("1");
        imageTab.setIndicator("Image");
        imageTab.setContent(R.id.linearLayout2);
        tabHost.addTab(imageTab);

        // The stored logo type doubles as the tab index, so a saved type 1 opens on the image tab.
        // Both tabs have to exist before this call.
        tabHost.setCurrentTab(ScreenShareHelper.getCustomLogoType(getActivity()));

        Button selectImageFromPhone = (Button) view.findViewById(R.id.selectImageFromPhone);
        selectImageFromPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);

                // Request code 1 is the value onActivityResult checks before it handles the picked
                // image.
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
            }
        });

        logoTextInput = (EditText) view.findViewById(R.id.customLogoText);
        logoTextInput.setText(ScreenShareHelper.getCustomLogoText(getActivity()));

        logoTextSizeInput = (EditText) view.findViewById(R.id.customLogoTextSize);
        logoTextSizeInput.setFilters(new InputFilter[]{ new RangeInputFilter(1, 50)});
        logoTextSizeInput.setText(ScreenShareHelper.getCustomLogoTextSize(getActivity()));

        fontSpinner = (Spinner) view.findViewById(R.id.customLogoTextFont);
        // Only the position in this list is stored, so 0 is Normal and 3 is Bold Italic.
        // Reordering the list would change the meaning of saved values.
        List<String> fonts = new ArrayList<>();
        fonts.add("Normal");
        fonts.add("Bold");
        fonts.add("Italic");
        fonts.add("Bold Italic");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(),
            android.R.layout.simple_list_item_1, fonts);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        fontSpinner.setAdapter(dataAdapter);
        fontSpinner.setSelection(ScreenShareHelper.getCustomLogoTextFont(getActivity()));

        selectedImageLabel = (TextView) view.findViewById(R.id.currentlySelectedImageFile);
        String logoFile = ScreenShareHelper.getCustomLogoFileLocation(getActivity());
        // An empty stored path and a path whose file no longer exists both show None. Otherwise
        // the label shows only the file name, not the full path.
        if(!logoFile.equals("")){
            File file = new File(logoFile);
            if(file.exists()){
                selectedImageLabel.setText(file.getName());
            } else {
                selectedImageLabel.setText("None");
            }
        } else {
            selectedImageLabel.setText("None");
        }

        maxSizeSeekBar = (SeekBar) view.findViewById(R.id.imageMaxSize);
        int maxSizeValue = ScreenShareHelper.getCustomLogoImageSize(getActivity());
        // The seek bar holds the size minus 100, so a stored size of 250 shows progress 150. The
        // label and onDialogClosed add the 100 back.
        maxSizeSeekBar.setProgress(maxSizeValue - 100);
        maxSizeLabel = (TextView) view.findViewById(R.id.imageSelectedMaxSize);
        maxSizeLabel.setText("Selected value: " + maxSizeValue);

        maxSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                maxSizeLabel.setText("Selected value: " + (progress + 100));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * imagePath is set only after a successful decode. If that fails, it stays as it was, and OK on
     * the image tab saves nothing unless an earlier pick succeeded. If the save fails, it is null
     * and OK saves nothing.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                Uri selectedImageUri = data.getData();

                // Before KitKat the URI is turned into a file path through the media store, and
                // that file is decoded directly. From KitKat on, the image is read through a
                // read-only descriptor from the content resolver.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    try {
                        String filePath = getRealPathFromUri(selectedImageUri);
                        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                        String fileBase = getFileBaseName(filePath);
                        selectedImageLabel.setText(fileBase + ".png");
                        // The label shows the intended name before the save. The path that is kept
                        // is whatever saveBitmap returns.
                        imagePath = ScreenShareHelper.saveBitmap(getActivity(), bitmap, fileBase + ".png");
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                } else {
                    ParcelFileDescriptor parcelFileDescriptor = null;
                    try {
                        parcelFileDescriptor = getActivity().getContentResolver().openFileDescriptor(selectedImageUri, "r");
                        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                        Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                        parcelFileDescriptor.close();
                        // The saved PNG is named after the last segment of the URI path, so a path
                        // ending in /images/42 gives 42.png.
                        String fileBase = getFileBaseName(selectedImageUri.getPath());
                        selectedImageLabel.setText(fileBase + ".png");
                        imagePath = ScreenShareHelper.saveBitmap(getActivity(), bitmap, fileBase + ".png");
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Queries the media store DATA column for the URI and returns the first row's value, or null
     * when the query returns no rows. The cursor is closed before the method returns.
     */
    public String getRealPathFromUri(Uri contentUri) {
        String [] proj={MediaStore.Images.Media.DATA};
        Cursor cursor = getActivity().getContentResolver().query(contentUri, proj, null, null, null);
        String path = cursor.moveToFirst()
            ? cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA))
            : null;
        cursor.close();
        return path;
    }

    /**
     * Returns the last path segment without its last extension. "/sdcard/pics/cat.photo.jpg" gives
     * "cat.photo", "logo" with no slash or dot comes back whole, and ".png" gives an empty string.
     */
    private String getFileBaseName(String path){
        int index = path.lastIndexOf("/");
        if(index == -1){
            index = 0;
        } else {
            index++;
        }
        String fileName = path.substring(index);
        if(fileName.contains(".")) {
            int lastDotIndex = fileName.lastIndexOf(".");
            return fileName.substring(0, lastDotIndex);
        }
        return fileName;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // Cancel saves nothing. OK with an empty text field on the text tab also saves nothing,
        // leaving the type, text, size and font unchanged.
        if(positiveResult){
            if(tabHost.getCurrentTab() == 0) {
                if (logoTextInput.getText().length() > 0) {
                    ScreenShareHelper.setCustomLogoType(getActivity(), 0);
                    ScreenShareHelper.setCustomLogoText(getActivity(), logoTextInput.getText().toString());
                    ScreenShareHelper.setCustomLogoTextSize(getActivity(), logoTextSizeInput.getText().toString());
                    ScreenShareHelper.setCustomLogoTextFont(getActivity(), fontSpinner.getSelectedItemPosition());
                }
            } else if(tabHost.getCurrentTab() == 1){
                if(imagePath != null){
                    ScreenShareHelper.setCustomLogoType(getActivity(), 1);
                    ScreenShareHelper.setCustomLogoFileLocation(getActivity(), imagePath);
                    // Turns progress back into a size, so progress 150 saves 250. The size is only
                    // ever saved together with a new image path.
                    ScreenShareHelper.setCustomLogoImageSize(getActivity(), maxSizeSeekBar.getProgress() + 100);
                }
            }
        }
    }
}
