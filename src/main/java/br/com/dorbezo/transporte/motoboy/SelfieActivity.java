/*
 * Builds a capture screen in code, shows a live front-camera preview on a TextureView, grabs a
 * downscaled frame from it, lets the user review or retake it, and returns JPEG data in the result
 * intent. The camera is opened only in startPreview, which the lifecycle, permission, surface and
 * retake paths all call. It opens only once the activity is resumed, the surface exists,
 * permission is granted, no photo is held and no camera is open. closeCamera is the single release
 * path and also disables the shutter until a new frame arrives.
 */
package br.com.dorbezo.transporte.motoboy;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/** Captures one front-camera frame in the app and returns it as the profile selfie. */
public final class SelfieActivity extends Activity implements TextureView.SurfaceTextureListener {
    /**
     * Extra key under which the result intent carries the output of ProfilePhoto.jpeg.
     */
    static final String SELFIE_JPEG = "selfieJpeg";
    private static final int CAMERA_PERMISSION = 1;
    /**
     * Length in pixels of the longer side of the captured bitmap.
     */
    private static final int CAPTURE_EDGE = 512;
    private TextureView preview;
    private Button take;
    private Button use;
    private Button retry;
    private ImageView review;
    private TextView status;
    private Camera camera;
    private Bitmap photo;
    /**
     * Set only between onResume and onPause, so a surface or permission callback arriving while
     * paused cannot open the camera.
     */
    private boolean resumed;
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved); LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.rgb(25,62,48));
        // From API 30 the padding adds system bar and display cutout insets on all sides; older
        // versions add only the top and bottom system window insets.
        root.setOnApplyWindowInsetsListener((v,insets)->{if(Build.VERSION.SDK_INT>=30){Insets safe=insets.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout());v.setPadding(safe.left+dp(16),safe.top+dp(12),safe.right+dp(16),safe.bottom+dp(12));}else v.setPadding(dp(16),insets.getSystemWindowInsetTop()+dp(12),dp(16),insets.getSystemWindowInsetBottom()+dp(12));return insets;});
        setContentView(root); root.addView(label("Selfie do perfil",23)); status=label("Posicione o rosto no enquadramento.",15); status.setPadding(0,dp(6),0,dp(12)); root.addView(status);
        FrameLayout stage=new FrameLayout(this); stage.setBackgroundColor(Color.BLACK); root.addView(stage,new LinearLayout.LayoutParams(-1,0,1)); preview=new TextureView(this); preview.setSurfaceTextureListener(this); stage.addView(preview,new FrameLayout.LayoutParams(-1,-1));
        review=new ImageView(this); review.setContentDescription("Prévia da selfie"); review.setScaleType(ImageView.ScaleType.FIT_CENTER); review.setVisibility(View.GONE); stage.addView(review,new FrameLayout.LayoutParams(-1,-1));
        // The permission prompt is shown only on first creation, so a recreated activity does not
        // ask again; the result handler then starts the preview.
        LinearLayout actions=new LinearLayout(this); actions.setOrientation(LinearLayout.VERTICAL); actions.setPadding(0,dp(12),0,0); root.addView(actions); take=action(actions,"Tirar foto",this::takePhoto); take.setEnabled(false); use=action(actions,"Usar selfie",this::returnPhoto); use.setVisibility(View.GONE); retry=action(actions,"Tirar de novo",this::retake); retry.setVisibility(View.GONE); action(actions,"Cancelar",this::finish); if(saved==null&&checkSelfPermission(Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED) requestPermissions(new String[]{Manifest.permission.CAMERA},CAMERA_PERMISSION);
    }
    @Override protected void onResume() { super.onResume(); resumed=true; startPreview(); }
    @Override protected void onPause() { resumed=false; closeCamera(); super.onPause(); }
    @Override public void onRequestPermissionsResult(int code,String[] names,int[] results) { super.onRequestPermissionsResult(code,names,results); if(code!=CAMERA_PERMISSION) return; if(results.length>0&&results[0]==PackageManager.PERMISSION_GRANTED) startPreview(); else { Toast.makeText(this,"Permita o acesso à câmera para tirar uma selfie.",Toast.LENGTH_LONG).show(); finish(); } }
    private void startPreview() {
        // Any missing condition makes this a no-op, so whichever of the callers arrives last
        // actually opens the camera.
        if(!resumed||photo!=null||camera!=null||!preview.isAvailable()||checkSelfPermission(Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED) return;
        // The loop stops at the first front-facing camera; if none exists, front equals count. For
        // a sensor orientation of 270 and display rotation 0, rotate is (360 - 270) % 360 = 90.
        // The error callback compares owner with the current field, so errors from an already
        // released camera are ignored.
        try { Camera.CameraInfo info=new Camera.CameraInfo(); int count=Camera.getNumberOfCameras(),front=0; while(front<count){ Camera.getCameraInfo(front,info); if(info.facing==Camera.CameraInfo.CAMERA_FACING_FRONT) break; front++; } if(front==count) { status.setText("Câmera frontal indisponível. Você pode escolher uma foto da galeria no perfil."); return; } camera=Camera.open(front); int display=displayDegrees(); int rotate=(360-(info.orientation+display)%360)%360; camera.setDisplayOrientation(rotate); cropPreview(camera.getParameters().getPreviewSize(),rotate); camera.setPreviewTexture(preview.getSurfaceTexture()); camera.setErrorCallback((error,owner)->{if(camera==owner)cameraUnavailable();}); camera.startPreview(); }
        catch(IOException|RuntimeException failure){cameraUnavailable();}
    }
    private int displayDegrees() { switch(getWindowManager().getDefaultDisplay().getRotation()){case Surface.ROTATION_90:return 90;case Surface.ROTATION_180:return 180;case Surface.ROTATION_270:return 270;default:return 0;}}
    /**
     * Scales one axis by at least 1 about the centre so the preview fills the view without
     * distortion, cropping the overflow. For a 640x480 preview rotated 90, the ratio is 480/640 =
     * 0.75; in a 1080x1920 view, 0.75*1920 = 1440, so scaleX is 1440/1080 ≈ 1.33 and scaleY stays
     * 1.
     */
    private void cropPreview(Camera.Size size,int rotation) { float width=rotation%180==0?size.width:size.height,height=rotation%180==0?size.height:size.width; float ratio=width/height,viewWidth=preview.getWidth(),viewHeight=preview.getHeight(); Matrix matrix=new Matrix(); float scaleX=Math.max(1f,(ratio*viewHeight)/viewWidth),scaleY=Math.max(1f,viewWidth/(ratio*viewHeight)); matrix.setScale(scaleX,scaleY,viewWidth/2f,viewHeight/2f); preview.setTransform(matrix); }
    private void cameraUnavailable(){closeCamera();status.setText("A câmera não abriu. Volte para tentar novamente ou escolha uma foto da galeria.");}
    /**
     * The field is cleared before release, so the error callback's owner check fails for the
     * released camera.
     */
    private void closeCamera(){take.setEnabled(false);Camera active=camera;camera=null;if(active!=null)active.release();}
    /**
     * Captures the preview at its own aspect with the longer side at CAPTURE_EDGE: a 1080x1920
     * view gives 288x512. Closing the camera afterwards freezes the screen on review, and the
     * non-null photo keeps startPreview from reopening it.
     */
    private void takePhoto() { if(camera==null||!preview.isAvailable()) return; int edge=Math.max(preview.getWidth(),preview.getHeight()); try{photo=preview.getBitmap(Math.max(1,preview.getWidth()*CAPTURE_EDGE/edge),Math.max(1,preview.getHeight()*CAPTURE_EDGE/edge));}catch(IllegalStateException expected){photo=null;}if(photo==null){status.setText("A imagem não ficou disponível. Tente tirar a foto de novo.");return;} closeCamera(); review.setImageBitmap(photo); review.setVisibility(View.VISIBLE); take.setVisibility(View.GONE); retry.setVisibility(View.VISIBLE); use.setVisibility(View.VISIBLE); status.setText("Confira a foto antes de usar no perfil."); }
    /**
     * photo must be cleared before startPreview, which returns early while a photo is held.
     */
    private void retake(){review.setImageDrawable(null);review.setVisibility(View.GONE);photo=null;take.setVisibility(View.VISIBLE);retry.setVisibility(View.GONE);use.setVisibility(View.GONE);status.setText("Posicione o rosto no enquadramento.");startPreview();}
    /**
     * If JPEG encoding fails, the activity stays open with the photo still held, so the user can
     * retake.
     */
    private void returnPhoto(){if(photo==null)return;try{setResult(RESULT_OK,new Intent().putExtra(SELFIE_JPEG,ProfilePhoto.jpeg(photo)));finish();}catch(IOException failure){status.setText("Não foi possível preparar a foto. Tire outra para continuar.");}}
    /**
     * A size change reopens the camera so the crop matrix is recomputed. Returning true from
     * onSurfaceTextureDestroyed releases the texture. The shutter is enabled only after the open
     * camera delivers a frame.
     */
    @Override public void onSurfaceTextureAvailable(SurfaceTexture texture,int width,int height){startPreview();}@Override public void onSurfaceTextureSizeChanged(SurfaceTexture texture,int width,int height){closeCamera();startPreview();}@Override public boolean onSurfaceTextureDestroyed(SurfaceTexture texture){closeCamera();return true;}@Override public void onSurfaceTextureUpdated(SurfaceTexture texture){if(camera!=null&&!take.isEnabled())take.setEnabled(true);}
    private TextView label(String text,int size){TextView label=new TextView(this);label.setText(text);label.setTextSize(size);label.setTextColor(Color.WHITE);return label;}
    private Button action(LinearLayout parent,String text,Runnable run){Button button=new Button(this); button.setText(text); button.setAllCaps(false); button.setOnClickListener(view->run.run()); parent.addView(button,new LinearLayout.LayoutParams(-1,-2)); return button;}
    /**
     * Converts density-independent pixels to physical pixels, rounded.
     */
    private int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);}
}
