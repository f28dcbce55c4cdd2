/*
 * Offers an in-app update: a dialog asks the user, a worker thread downloads the APK to external
 * storage, and progress appears in both a ProgressDialog and a notification. Control runs from
 * showUpdateDialog to downloadApk, which posts UI work to uiHandler and, when the file is
 * complete, messages updateHandler so installApk can check the signature and launch the installer.
 * The worker thread writes apkFile, totalSize and lastProgress, and runnables posted to the UI
 * thread read them. A forceUpdate of 1 makes declining or quitting finish the hosting Activity.
 * When storage is not mounted or the download throws an IOException, the user is sent to the store
 * page instead.
 */
package com.belmerex.common.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.valtarel.belmerex.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;

public class AppUpdater {
    /**
     * Both are created together, once, by showNotification; updateProgress returns early while
     * either is null.
     */
    private NotificationManager notificationManager = null;
    private NotificationCompat.Builder notificationBuilder = null;
    private File downloadDir;
    private File apkFile;
    /**
     * Byte offset at the most recent progress post; the posted runnable reads the field when it
     * runs, not when it was posted.
     */
    private int lastProgress=0;
    /**
     * From Content-Length, which HttpURLConnection reports as -1 when the header is absent; then
     * totalSize/10 is 0, so every chunk triggers a progress post.
     */
    private int totalSize;
    private Context context;
    private String downloadUrl;
    private Handler uiHandler;
    private ProgressDialog progressDialog;
    /**
     * A single id, so each notify call replaces the same notification and cancel removes it.
     */
    public static final int notificationId=100;
    /**
     * 1 marks a mandatory update; any other value leaves declining harmless.
     */
    private int forceUpdate = 0;

    /**
     * The context must be an Activity, because the dialogs cast it to call finish and isFinishing.
     * uiHandler must post to the main thread, since the download thread uses it to create and
     * update dialogs.
     */
    public AppUpdater(Context context,String downloadUrl,int forceUpdate,Handler uiHandler){
        this.context = context;
        this.downloadUrl = downloadUrl;
        this.uiHandler = uiHandler;
        this.forceUpdate=forceUpdate;
    }

    /**
     * 打开应用商店
     */
    public static void openAppStore(Context context){
        // Static so it can be called from the worker thread; any failure to start the activity is
        // only printed, leaving the user where they were.
        try{
            Uri uri = Uri.parse(String.format("http://a.app.qq.com/o/simple.jsp?pkgname=%s",
                    context.getPackageName()));
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK lets startActivity succeed when the context is not an Activity.
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(goToMarket);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 弹出一个对话框 提示用户已有新版本 提示用户是否进行升级
     */
    public void showUpdateDialog(){
        AlertDialog.Builder dialogBuilder =new AlertDialog.Builder(context);
        // Both wordings insert the app_name string; only the mandatory one warns that the app will
        // stop working without the update.
        if(forceUpdate == 1){
            dialogBuilder.setTitle("重要更新").setMessage(String.format("检测到%s新版本，若不更新您将无法使用。是否更新？",
                    context.getString(R.string.app_name)));
        }else{
            dialogBuilder.setTitle("软件更新").setMessage(String.format("检测到%s新版本，是否更新？",
                    context.getString(R.string.app_name)));
        }

        dialogBuilder.setPositiveButton("马上更新",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
                // The download starts only after the choice dialog is dismissed.
                downloadApk();//下载Apk
            }
        });
        dialogBuilder.setNegativeButton("暂不更新",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
                // For a mandatory update, declining closes the hosting Activity.
                if(forceUpdate == 1){
                    ((Activity)context).finish();
                }
            }
        });
        AlertDialog dialog=dialogBuilder.create();
        // Not cancelable, so the back key cannot bypass the choice.
        dialog.setCancelable(false);
        // Skipping show on a finishing Activity avoids attaching a window to an Activity that is
        // going away.
        if (!((Activity)context).isFinishing()){
            dialog.show();
        }
    }

    /**
     * 下载Apk
     */
    public void downloadApk(){
        // Network and file I/O stay off the main thread; the UI is touched only through
        // uiHandler.post.
        new Thread(new Runnable() {
            public void run() {
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                    //创建下载预安装文件夹
                    downloadDir = new File(Environment.getExternalStorageDirectory(), "download");
                    // If mkdir fails, the FileOutputStream below throws and the catch sends the
                    // user to the store.
                    if (!(downloadDir.exists() && downloadDir.isDirectory())){
                        downloadDir.mkdir();
                    }

                    // Always the same name; append is false below, so each download overwrites the
                    // previous file.
                    apkFile = new File(downloadDir,"update.apk");
                    try {
                        URL url = new URL(downloadUrl);
                        HttpURLConnection conn=(HttpURLConnection)url.openConnection();
                        conn.connect();
                        totalSize = conn.getContentLength();

                        //显示进度
                        uiHandler.post(new Runnable() {
                            public void run() {
                                showProgressDialog(totalSize);
                                showNotification(totalSize);
                            }
                        });

                        InputStream is = conn.getInputStream();
                        int buffLen=0;
                        int offset=0;
                        byte[] buffer=new byte[1024];
                        OutputStream os=new FileOutputStream(apkFile,false);
                        // Reads 1 KiB chunks until read returns -1.
                        while (buffLen != -1){
                            buffLen=is.read(buffer);
                            // At end of stream the bar is set to full and the buttons become
                            // install and quit before leaving the loop.
                            if(buffLen == -1){
                                uiHandler.post(new Runnable() {
                                    public void run() {
                                        updateProgress(totalSize);
                                        progressDialog.setProgress(totalSize);
                                        // Installing also finishes the hosting Activity.
                                        progressDialog.setButton(DialogInterface.BUTTON_POSITIVE,"安装",new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                installApk();
                                                ((Activity)context).finish();
                                            }
                                        });
                                        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,"退出",new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // Quitting a mandatory update closes the Activity
                                                // and clears the notification; otherwise only the
                                                // dialog and notification go away.
                                                if(forceUpdate==1){
                                                    ((Activity)context).finish();
                                                    notificationManager.cancel(notificationId);
                                                    return;
                                                }
                                                progressDialog.dismiss();
                                                notificationManager.cancel(notificationId);
                                            }
                                        });
                                    }
                                });
                                break;
                            }
                            offset+=buffLen;
                            os.write(buffer, 0, buffLen);
                            // Example: totalSize 5,000,000 gives a step of 500,000 bytes, so a
                            // post goes out about every 489 chunks, roughly ten in all.
                            if(offset - lastProgress >=totalSize/10){//每超过10%的整包大小更新进度
                                lastProgress =offset;
                                uiHandler.post(new Runnable() {
                                    public void run() {
                                        updateProgress(lastProgress);
                                        progressDialog.setProgress(lastProgress);
                                    }
                                });
                            }
                        }
                        is.close();
                        os.close();
                        conn.disconnect();

                        // Besides the install button, this message starts installApk automatically
                        // once the stream is closed.
                        Message msg = updateHandler.obtainMessage();
                        updateHandler.sendMessage(msg);
                    } catch (IOException e) {
                        // Covers connect, read and write errors alike; the user is sent to the
                        // store page, as when no storage is mounted.
                        e.printStackTrace();
                        // 下载失败时，和没有存储卡一样去应用商店更新
                        openAppStore(context);
                    }
                } else{
                    openAppStore(context);
                }
            }
        }).start();
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs AppUpdater, so
     * that thread must have one, normally the main thread.
     */
    Handler updateHandler=new Handler(){
        public void handleMessage(Message msg) {
            installApk();
        };
    };

    /**
     * 安装Apk
     */
    private void installApk(){
        // Nothing to install when no download has produced a file.
        if(apkFile == null || !apkFile.exists()){
            return;
        }
        // A file that fails the signature check is deleted and never offered to the installer.
        if(!isSignedLikeInstalledApp(apkFile)){
            apkFile.delete();
            return;
        }
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        // A file URI with the APK MIME type opens the system package installer.
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * True only when the archive parses, carries signatures, declares this app's package name, and
     * its signature array equals the installed one element by element in the same order; a missing
     * installed package gives false.
     */
    private boolean isSignedLikeInstalledApp(File file){
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if(archive == null || archive.signatures == null || archive.signatures.length == 0
                || !context.getPackageName().equals(archive.packageName)){
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void showNotification(int totalSize) {
        if(notificationManager == null){
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Starts as an indeterminate bar; setAutoCancel removes the notification when the user
            // taps it.
            notificationBuilder = new NotificationCompat.Builder(context)
                    .setContentTitle(String.format("%s 等待更新",context.getString(R.string.app_name)))
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setProgress(0,0,true)
                    .setAutoCancel(true)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),R.drawable.ic_launcher));
            notificationManager.notify(notificationId, notificationBuilder.build());
        }

        return;
    }

    /**
     * Rounds to whole KiB, then divides by 1024 for MiB with four decimals: 1,572,864 bytes
     * becomes 1536 KiB, then "1.5000"; the default locale decides the decimal separator.
     */
    private String formatMegabytes(int bytes){
        // MiB
        double megabytesDownloaded = Math.round(bytes/1024.0) / 1024.0;
        return String.format(Locale.getDefault(),"%.4f",megabytesDownloaded);
    }

    private void updateProgress(int progress){
        if(notificationManager == null || notificationBuilder == null){
            return;
        }

        // Below the total, a determinate bar and "done M / total M" text are shown; at or above it
        // the bar is cleared, the title says finished and a sound plays. With totalSize -1, every
        // call takes the finished branch.
        if(progress < totalSize){
            notificationBuilder.setProgress(totalSize, progress, false);
            notificationBuilder.setContentTitle(String.format("%s 正在更新",context.getString(R.string.app_name)));
            notificationBuilder.setContentText(String.format("%s M / %s M",formatMegabytes(progress),
                    formatMegabytes(totalSize)));

            notificationManager.notify(notificationId, notificationBuilder.build());
        }else{
            notificationBuilder.setProgress(0, 0, false);
            notificationBuilder.setContentTitle(String.format("%s 下载完成",context.getString(R.string.app_name)));
            notificationBuilder.setContentText("等待安装");
            notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);

            notificationManager.notify(notificationId, notificationBuilder.build());
        }
    }

    private void showProgressDialog(int totalSize){
        try{
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle(String.format("下载%s客户端",context.getString(R.string.app_name)));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The bar's maximum is the byte count, so setProgress takes raw offsets.
            progressDialog.setMax(totalSize);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,"退出",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    if(forceUpdate==1){
                        ((Activity)context).finish();
                        notificationManager.cancel(notificationId);
                        return;
                    }
                    progressDialog.dismiss();
                    notificationManager.cancel(notificationId);
                }
            });
            // Not cancelable, so only the quit button or install closes it.
            progressDialog.setCancelable(false);
            if (!((Activity)context).isFinishing()){
                progressDialog.show();
            }
        }catch (Exception e){
        }
    }
}
