/*
 * Builds an About screen on material-about-library, where getMaterialAboutList reads this app's
 * package info and assembles cards whose items open the licence dialog, a web page or the
 * bug-report flow. The report flow runs from showSendLogDialog either straight to
 * sendEmail(false), or through a storage permission check to SendLogTask. If that permission is
 * missing, it is requested with code 1 and the answer comes back in onRequestPermissionsResult.
 * SendLogTask captures logcat into log.txt in the app's external files directory off the main
 * thread, then calls sendEmail(true) to attach it. The packageInfo field is the state shared
 * between the list builder and the e-mail subject.
 */
package com.quinny898.app.customquicksettings.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.danielstone.materialaboutlibrary.MaterialAboutActivity;
import com.danielstone.materialaboutlibrary.items.MaterialAboutActionItem;
import com.danielstone.materialaboutlibrary.items.MaterialAboutItemOnClickAction;
import com.danielstone.materialaboutlibrary.items.MaterialAboutTitleItem;
import com.danielstone.materialaboutlibrary.model.MaterialAboutCard;
import com.danielstone.materialaboutlibrary.model.MaterialAboutList;
import com.quinny898.app.customquicksettings.R;
import com.quinny898.app.customquicksettings.assets.TileUtils;
import com.quinny898.app.customquicksettings.DebugLog;

import de.psdev.licensesdialog.LicensesDialog;
import de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20;
import de.psdev.licensesdialog.licenses.MITLicense;
import de.psdev.licensesdialog.model.Notice;
import de.psdev.licensesdialog.model.Notices;
import eu.chainfire.libsuperuser.Shell;

import java.io.File;
import java.util.List;

/**
 * The base activity calls getMaterialAboutList and getActivityTitle to fill the screen; every
 * click action below runs on the main thread, and only SendLogTask's doInBackground leaves it.
 */
public class AboutActivity extends MaterialAboutActivity {

    /**
     * Set in getMaterialAboutList to this app's own package info; on a failed lookup it keeps its
     * previous value.
     */
    PackageInfo packageInfo;

    /**
     * Opens a chooser for apps handling the mailto address, filling subject, body text and, when
     * includeLogs is true, log.txt as a stream attachment. Passing true relies on SendLogTask
     * having written that file first.
     */
    private void sendEmail(boolean includeLogs) {
        Intent i = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:contact@sample-studio.example"));
        // The subject carries name and code, e.g. versionName "1.2" and versionCode 12 give
        // "Custom Quick Settings (1.2/12)". It reads packageInfo, which is only set in
        // getMaterialAboutList.
        i.putExtra(Intent.EXTRA_SUBJECT,"Custom Quick Settings (" + packageInfo.versionName + "/" + packageInfo.versionCode + ")" );
        if(includeLogs){
            // The path is the external files directory concatenated with "/log.txt", the same
            // expression SendLogTask uses to write it, so the two must change together.
            i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(this.getExternalFilesDir(null) + "/log.txt")));
        }
        i.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_content));
        // Wrapping the intent in createChooser shows the app picker each time rather than using a
        // saved default mail app.
        startActivity(Intent.createChooser(i, getString(R.string.send_email)));
    }
    /**
     * Loads the resource and colours it with the accent colour through TileUtils.tintDrawable,
     * returning that same tinted Drawable; each action item icon on the screen is built this way.
     */
    private Drawable getTintedDrawable(int drawableResource){
        Drawable d = getResources().getDrawable(drawableResource);
        TileUtils.tintDrawable(d, getResources().getColor(R.color.accent));
        return d;
    }

    private void showLicenses(){
        Notices libs = new Notices();
        // Notices are listed in the order they are added, so a new library goes where it should
        // appear.
        libs.addNotice(new Notice("AHBottomNavigation",
                "http://github.com/sample-author-1",
                "Sample Author 1",
                new ApacheSoftwareLicense20()));
        libs.addNotice(new Notice("AndroidTreeView",
                "https://github.com/sample-author-2",
                "Sample Author 2",
                new ApacheSoftwareLicense20()));
        libs.addNotice(new Notice("Print",
                "https://github.com/sample-author-3",
                "Sample Author 3",
                new ApacheSoftwareLicense20()));
        libs.addNotice(new Notice("Material Dialogs",
                "https://github.com/sample-author-4",
                "Sample Author 4",
                new MITLicense()));
        libs.addNotice(new Notice("Apache Commons",
                "http://commons.apache.org",
                "The Apache Software Foundation",
                new ApacheSoftwareLicense20()));
        libs.addNotice(new Notice("Android - MaterialPreference",
                "https://github.com/sample-author-5",
                "Sample Author 5",
                new MITLicense()));
        libs.addNotice(new Notice("SuperSLiM",
                "https://github.com/sample-author-6",
                "Sample Author 6",
                new ApacheSoftwareLicense20()));
        libs.addNotice(new Notice("android-support-preference",
                "https://github.com/sample-author-7",
                "Sample Author 7",
                new ApacheSoftwareLicense20()));
        libs.addNotice(new Notice("Picasso",
                "https://github.com/square",
                "Square, Inc",
                new ApacheSoftwareLicense20()));
        libs.addNotice(new Notice("jSoup",
                "https://jsoup.org",
                "Sample Author 8",
                new MITLicense()));
        libs.addNotice(new Notice("libsuperuser",
                "https://github.com/sample-author-9",
                "Sample Author 9",
                new ApacheSoftwareLicense20()));
        libs.addNotice(new Notice("MPAndroidChart",
                "https://github.com/sample-author-10",
                "Sample Author 10",
                new ApacheSoftwareLicense20()));
        libs.addNotice(new Notice("exp4j",
                "https://github.com/sample-author-11",
                "Sample Author 11",
                new ApacheSoftwareLicense20()));
        libs.addNotice(new Notice("XmlToJson",
                "https://github.com/sample-author-12",
                "Sample Author 12",
                new ApacheSoftwareLicense20()));
        libs.addNotice(new Notice("CyanogenMod Platform SDK",
                "https://github.com/CyanogenMod",
                "CyanogenMod",
                new ApacheSoftwareLicense20()));
        libs.addNotice(new Notice("Ion",
                "https://github.com/sample-author-13",
                "Sample Author 13",
                new ApacheSoftwareLicense20()));
        libs.addNotice(new Notice("Android Material Intro Screen",
                "https://github.com/TangoAgency",
                "Tango Agency",
                new MITLicense()));
        libs.addNotice(new Notice("Sugar",
                "https://github.com/sample-author-14",
                "Sample Author 14",
                new MITLicense()));
        libs.addNotice(new Notice("ToastCompat",
                "https://github.com/sample-author-15",
                "Sample Author 15",
                new MITLicense()));
        libs.addNotice(new Notice("XposedBridge",
                "https://github.com/sample-author-16",
                "Sample Author 16",
                new ApacheSoftwareLicense20()));
        libs.addNotice(new Notice("material-about-library",
                "https://github.com/sample-author-17",
                "Sample Author 17",
                new ApacheSoftwareLicense20()));
        new LicensesDialog.Builder(this)
                .setNotices(libs)
                .setIncludeOwnLicense(true)
                .build()
                .show();
    }

    /**
     * Asks whether to attach the log. Yes leads to capturing logcat once the storage permission is
     * held, No sends the e-mail without an attachment, and the neutral Cancel button has no
     * callback, so it only closes the dialog.
     */
    private void showSendLogDialog(){
        MaterialDialog.Builder dialog = new MaterialDialog.Builder(this);
        dialog.content(getString(R.string.send_log));
        dialog.positiveText(getString(R.string.yes));
        dialog.negativeText(getString(R.string.no));
        dialog.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                DebugLog.log("CQSDF", "Check");
                // When the permission is already granted, capture starts at once with no system
                // prompt.
                if (ContextCompat.checkSelfPermission(AboutActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED) {
                    DebugLog.log("CQSDF", "Run");
                    new SendLogTask().execute();
                } else {
                    // Request code 1 is handled in onRequestPermissionsResult
                    ActivityCompat.requestPermissions(AboutActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            }
        });
        dialog.onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                // Declining the log still opens the e-mail, just without the attachment.
                sendEmail(false);
            }
        });
        dialog.neutralText(getString(R.string.cancel));
        dialog.show();
    }
    @Override
    protected MaterialAboutList getMaterialAboutList(Context context) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        MaterialAboutCard.Builder title = new MaterialAboutCard.Builder();
        try {
            // On NameNotFoundException only the stack trace is printed.
            packageInfo = getPackageManager().getPackageInfo(
                    getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if(packageInfo == null){
            finish();
        }
        // The description puts the localized version label before versionName, e.g. label
        // "Version" and versionName "1.2" give "Version 1.2", followed by a release line on a new
        // row.
        title.addItem(new MaterialAboutTitleItem.Builder()
                        .text(getString(R.string.app_name))
                        .desc(getString(R.string.version)+" " + packageInfo.versionName + "\nRelease by Sample Modder")
                        .icon(R.mipmap.ic_launcher)
                        .build()
        );
        // Each action icon is tinted when the list is built; tapping this item runs showLicenses.
        title.addItem(new MaterialAboutActionItem.Builder().text(getString(R.string.licences)).icon(getTintedDrawable(R.drawable.book)).setOnClickAction(new MaterialAboutItemOnClickAction() {
            @Override
            public void onClick() {
                showLicenses();
            }
        }).build());
        title.addItem(new MaterialAboutActionItem.Builder().text(getString(R.string.privacy_policy)).icon(getTintedDrawable(R.drawable.check)).setOnClickAction(new MaterialAboutItemOnClickAction() {
            @Override
            public void onClick() {
                // The privacy policy opens in whichever app handles ACTION_VIEW for a web address.
                startActivity(new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse("http://sample-studio.example/privacypolicy/cqs/")));
            }
        }).build());
        MaterialAboutCard.Builder dev = new MaterialAboutCard.Builder();
        dev.title(getString(R.string.developer));
        // This item and the translators item below have no click action, so they are display only.
        dev.addItem(new MaterialAboutActionItem.Builder().text("Sample Developer").subText("Sample Studio").icon(getTintedDrawable(R.drawable.account)).build());
        // Tapping this item starts the report flow described in showSendLogDialog.
        dev.addItem(new MaterialAboutActionItem.Builder().text(getString(R.string.email_report)).icon(getTintedDrawable(R.drawable.email)).setOnClickAction(new MaterialAboutItemOnClickAction() {
            @Override
            public void onClick() {
                showSendLogDialog();
            }
        }).build());
        dev.addItem(new MaterialAboutActionItem.Builder().text(getString(R.string.translators)).subText(getString(R.string.translator_spanish)).icon(getTintedDrawable(R.drawable.translate)).build());
        MaterialAboutCard.Builder support = new MaterialAboutCard.Builder();
        support.title(getString(R.string.support_development));
        // Both support items open their page through a plain ACTION_VIEW intent on a fixed web
        // address.
        support.addItem(new MaterialAboutActionItem.Builder().text(getString(R.string.join_google)).icon(getTintedDrawable(R.drawable.google_plus)).setOnClickAction(new MaterialAboutItemOnClickAction() {
            @Override
            public void onClick() {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://plus.google.com/u/0/communities/000000000000000000000"));
                startActivity(i);
            }
        }).build());
        support.addItem(new MaterialAboutActionItem.Builder().text(getString(R.string.twitter_follow)).icon(getTintedDrawable(R.drawable.twitter)).setOnClickAction(new MaterialAboutItemOnClickAction() {
            @Override
            public void onClick() {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://twitter.com/SampleStudio"));
                startActivity(i);
            }
        }).build());
        // Cards appear in the order they are added: title, developer, then support.
        return new MaterialAboutList.Builder().addCard(title.build()).addCard(dev.build()).addCard(support.build()).build();
    }
    @Override
    protected CharSequence getActivityTitle() {
        // The bar title comes from the localized about string rather than the activity label.
        return getString(R.string.about);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item selection, including the Up arrow enabled in getMaterialAboutList,
        // closes the activity.
        finish();
        return false;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only request code 1, the one showSendLogDialog uses, is acted on; any other code falls
        // through with nothing done.
        if(requestCode==1){
            // An interrupted request delivers empty results; send without the log then
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Granting starts the capture; any other answer falls back to the plain e-mail so
                // the report can still be sent.
                new SendLogTask().execute();

            } else {
                sendEmail(false);
            }
        }
    }
    /**
     * Runs the AsyncTask stages in order: onPreExecute shows a blocking spinner on the main
     * thread, doInBackground writes log.txt on a worker thread, and onPostExecute closes the
     * spinner and opens the chooser with the file attached. It uses AboutActivity.this for its
     * context and file paths.
     */
    class SendLogTask extends AsyncTask<Void, Void, Void> {
        /**
         * Created in onPreExecute and dismissed in onPostExecute, both on the main thread.
         */
        MaterialDialog dialog;
        /**
         * The whole captured logcat text, joined in doInBackground and written to log.txt.
         */
        String log;
        @Override
        public void onPreExecute() {
            // progress(true, 100) makes an indeterminate spinner, and cancelable(false) stops back
            // presses and outside taps from closing it before the task ends.
            dialog = new MaterialDialog.Builder(AboutActivity.this)
                    .progress(true, 100)
                    .cancelable(false).content(getString(R.string.loading)).show();
        }
        // Dumps the logcat output into log.txt so it can be attached to the report e-mail
        @Override
        protected Void doInBackground(Void... voids) {
            DebugLog.log("CQSDF","Start");
            // Shell.SH.run runs the command in a normal, non-root shell and returns its output
            // lines; logcat -d dumps the current buffer and exits instead of following it.
            List<String> output = Shell.SH.run("logcat -d");
            StringBuilder b = new StringBuilder();
            // Each line gets a trailing newline, e.g. lines "a" and "b" become "a\nb\n"; empty
            // output gives an empty string.
            for(String s : output){
                b.append(s);
                b.append("\n");
            }
            log = b.toString();
            // Same path expression as in sendEmail, so the attachment points at the file written
            // here.
            File file = new File(AboutActivity.this.getExternalFilesDir(null) + "/log.txt");
            DebugLog.log("CQSDF", file.getAbsolutePath());
            DebugLog.log("CQSDF", log);
            // The log text replaces any earlier log.txt (TileUtils.writeFile truncates); sendEmail
            // later attaches the file at this path.
            TileUtils.writeFile(file.getAbsolutePath(), log);
            return null;
        }
        @Override
        public void onPostExecute(Void voids) {
            // Closes the spinner first, then opens the chooser with log.txt attached.
            dialog.dismiss();
            sendEmail(true);

        }
    }
}
