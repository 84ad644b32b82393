/*
 * Shows one image file full-screen in a dialog and lets the user copy it out to save or share it.
 * The caller creates the dialog, sets the path and then shows it. onCreate wires three buttons and
 * loads the image with Glide, and the first focus gain installs zoom using the image's pixel size.
 * Save and share both copy the source file byte for byte with FileChannel.transferTo into a fixed
 * folder, adding ".jpg" to the original name. Save then broadcasts a media scan and share starts a
 * chooser, and mImagePath is the only state these paths share.
 */
package com.zendaza.argo.Dialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Others.FullImageViewZoomScroll;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

/**
 * Full-screen viewer for one image file, with close, save and share buttons. setImagePath must be
 * called before the dialog is shown, because onCreate loads the image from mImagePath.
 */
public class FullImageDialog extends AppCompatDialog {

    private final String TAG = "FullImageDialog";

    private ImageView mImageView;
    private String mImagePath;
    // Set once the zoom handler is installed, so later focus changes keep the user's zoom.
    private boolean mZoomSet;

    public FullImageDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before the findViewById calls below, otherwise they return
        // null.
        setContentView(R.layout.full_image_dialog);

        mImageView = findViewById(R.id.full_image_view);

        findViewById(R.id.close_button).setOnClickListener(view -> dismiss());
        findViewById(R.id.download_Button).setOnClickListener(view -> fileDownload());
        findViewById(R.id.share_button).setOnClickListener(view -> fileShare());

        // Runs last, after mImageView is assigned, because Glide loads into that view.
        setImage();
    }

    /**
     * Takes a full file path. setImage, onWindowFocusChanged and both copy
     * methods all read it.
     */
    public void setImagePath(String imagePath) {
        this.mImagePath = imagePath;
    }

    private void setImage() {
        try {
            CustomLog.e(TAG, "setImage : " + mImagePath);
            File file = new File(mImagePath);
            // A missing file loads nothing and leaves the view empty, while a null path makes the
            // File constructor throw NullPointerException, which the catch below logs.
            if (file.exists()) {
                Uri fileUri = Uri.fromFile(file);
                // DiskCacheStrategy.SOURCE asks Glide to keep the original source data in its disk
                // cache.
                Glide.with(getContext()).load(fileUri).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(mImageView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On the first focus gain, when the view is laid out, builds the zoom handler, sets the touch
     * listener and reads the image size; later focus changes keep them and the user's zoom.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus || mZoomSet) return;
        mZoomSet = true;

        FullImageViewZoomScroll zoomScroll = new FullImageViewZoomScroll(mImageView);
        mImageView.setOnTouchListener((v, event) -> {
            zoomScroll.onTouch(event);
            // Returning false leaves the event unconsumed, so the view's own touch handling still
            // runs after zoomScroll has seen it.
            return false;
        });

        // Index 0 is taken as the width and index 1 as the height.
        int[] imageSize = Utils.getBitmapSize(mImagePath);
        zoomScroll.setImageWidth(imageSize[0]);
        zoomScroll.setImageHeight(imageSize[1]);

        // A 1920x1080 image fits to width and a 1080x1920 image fits the whole page; a square
        // image also fits to width because of >=.
        if (imageSize[0] >= imageSize[1]) {
            zoomScroll.setWidthFit();
        } else {
            zoomScroll.setPageFit();
        }
    }

    private Uri fileDownload(){
        CustomLog.e(TAG, "fileDownload Start");
        Uri imageUri = null;
        File outputFile = null;
        File file;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        FileChannel fic = null;
        FileChannel foc = null;
        try {
            file = new File(mImagePath);
            if(!file.exists()){
                CustomLog.e(TAG, "fileDownload Error");
            }
            String outputFileName = file.getName();
            // No separator is added here, unlike the share path, so CONTENT_DOWNLOAD_PATH must end
            // with one; a source named abc becomes abc.jpg, and photo.jpg becomes photo.jpg.jpg.
            outputFile = new File(ArgoConstants.CONTENT_DOWNLOAD_PATH + outputFileName+".jpg");
            fis = new FileInputStream(file);
            fos = new FileOutputStream(outputFile);
            fic = fis.getChannel();
            foc = fos.getChannel();
            // One call copies from position 0 through the full source size into the output
            // channel.
            fic.transferTo(0, fic.size(), foc);
            Utils.showSimpleToast(getContext(), R.string.LN_CHAT_SAVE_FILE);
            imageUri = Uri.fromFile(outputFile);
            // The toast and the scan broadcast are reached only if the copy did not throw; the
            // broadcast asks the media scanner to index the new file so gallery apps can list it.
            getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri));
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Any open may have failed, so each channel and stream is closed only if it was
            // created, channels before their streams.
            try {
                if(foc != null)
                foc.close();
                if(fic != null)
                fic.close();
                if(fos!=null){
                   fos.flush();
                   fos.close();
                }
                if(fis!=null)
                fis.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Null if any step threw; the button listener ignores the result.
        return imageUri;
    }

    private void fileShare(){
        CustomLog.e(TAG, "fileShare Start");
        File outputFile;
        File shareFolder = new File(ArgoConstants.CONTENT_SHARE_PATH);
        // mkdir creates only the last folder, so the parent of CONTENT_SHARE_PATH must already
        // exist.
        if(!shareFolder.exists())
            shareFolder.mkdir();
        File file = new File(mImagePath);
        outputFile = new File(ArgoConstants.CONTENT_SHARE_PATH + File.separator +file.getName() +".jpg");

        FileInputStream fis = null;
        FileOutputStream fos = null;
        FileChannel fic = null;
        FileChannel foc = null;

        try {
            fis = new FileInputStream(file);
            fos = new FileOutputStream(outputFile);
            fic = fis.getChannel();
            foc = fos.getChannel();
            fic.transferTo(0, fic.size(), foc);

            Uri shareUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                shareUri = FileProvider.getUriForFile(getContext() , "com.colive.yaja.fileprovider" , outputFile);
            else
                shareUri = Uri.fromFile(outputFile);

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("image/jpeg");
            intent.putExtra(Intent.EXTRA_STREAM , shareUri);
            // The chooser lets the user pick the receiving app, with "Share" as its title.
            getContext().startActivity(Intent.createChooser(intent , "Share"));

        } catch (Exception ex) {
            CustomLog.e(TAG, "fileDownload error");
            ex.printStackTrace();
        } finally {
            try{
                if(foc != null)
                foc.close();
                if(fic != null)
                fic.close();
                if(fos!=null){
                    fos.flush();
                    fos.close();
                }
                if(fis!=null)
                fis.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }
}
