/*
 * Startup screen that picks or restores the data folder, checks the storage permission where the
 * system version needs it, and works out which bible volumes must be installed before moving on to
 * MainActivity. onCreate goes through checkStoragePermission to initializeApp. That either starts
 * downloads for volume ids passed in the intent, or calls chooseStorageDirectory, which then runs
 * processVolumeList. processVolumeList resumes queued downloads, checks each entry of the bundled
 * volumes.xml against the assets and the installed volumes, hands some to a background service and
 * collects the rest for checkSpaceAndDownload. Download tasks report through onDownloadProgress
 * and onDownloadFinished, which share downloadCounter, progressDialog and the accumulated error
 * strings.
 */
package com.lanmeria.bible;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.lanmeria.bible.library.SelectProduct;
import com.lanmeria.bible.model.AppHelper;
import com.lanmeria.bible.model.SearchStore;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.model.VolumeManager;
import com.lanmeria.kjv2.R;

import java.io.File;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TitleActivity extends Activity implements DownloadProgressListener, AnalyticsProvider
{
    /**
     * Set by showProgressDialog and cleared by the last onDownloadFinished; while it is null,
     * progress updates are ignored.
     */
    Dialog progressDialog = null;
    /**
     * Number of download tasks still running; showProgressDialog sets it and each finished task
     * lowers it, and zero triggers the wrap-up.
     */
    ProgressCounter downloadCounter = new ProgressCounter(this);
    /**
     * Comma-separated titles of failed downloads; whether it is empty also decides if a newline
     * separator goes into errorReports.
     */
    String errorMessages = "";
    /**
     * Error reports of the failed downloads, a line each, for the email to support.
     */
    String errorReports = "";
    boolean permissionCheckNeeded = false;
    /**
     * Raised on every denied permission request; once it exceeds 5, the user is sent to the
     * settings message instead of being asked again.
     */
    private int permissionRequests = 0;
    /**
     * Static, so it outlives the activity instance; it stays null until initializeApp has run.
     */
    private static MobileAnalyticsManager analyticsManager;

    /**
     * Holds the folder chosen by chooseStorageDirectory, stored with a trailing slash; it is null
     * until one is chosen or after a reset.
     */
    private String getStoragePath()
    {
        return AppHelper.getPreference("storagePath");
    }

    @Override
    public MobileAnalyticsManager getAnalyticsManager()
    {
        return analyticsManager;
    }

    private void showMissingFolderDialog()
    {
        // Reset clears the saved path so chooseStorageDirectory makes its automatic choice again;
        // Exit just closes the screen.
        AppHelper.showDialog(this,
                String.format(getString(R.string.data_folder_missing), getStoragePath()), getString(R.string.data_folder_missing_msg),
                new String[] { getString(R.string.reset), getString(R.string.exit) },
                new DialogAction[] {
                        new DialogAction() { @Override public void onClick(Dialog d) {
                            d.dismiss();
                            AppHelper.setPreference("storagePath", null);
                            chooseStorageDirectory();
                        } },
                        new DialogAction() { @Override public void onClick(Dialog d) {
                            d.dismiss();
                            finish();
                        } }
                });
    }
    /**
     * Free blocks times block size, divided by 2^30; for example 262144 free blocks of 4096 bytes
     * give 1.0.
     */
    private double getAvailableGigabytes(StatFs statFs)
    {
        double gb;
        
        // The long-returning getters exist only from API 18. On older versions the int getters are
        // used, but the double cast makes the multiplication happen in floating point, so it
        // cannot overflow int.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            gb = (double)statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong() / (1024 * 1024 * 1024.0);
        }
        else {
            gb = (double)statFs.getAvailableBlocks() * statFs.getBlockSize() / (1024 * 1024 * 1024.0);
        }

        return gb;
    }
    /**
     * Three cases: a saved path is reused if it still exists, an existing .bibles folder is
     * adopted, or a new location is picked by free space. Only a set directory leads on to
     * processVolumeList.
     */
    final void chooseStorageDirectory()
    {
        boolean setDir = false;

        String path = AppHelper.getPreference("storagePath");
        if (null != path)
        {
            File f = new File(path);
            if (f.exists())
            {
                setDir = true;
            }
            else
            {
                // setDir stays false here, so nothing else runs until the user answers the dialog.
                showMissingFolderDialog();
            }
        }
        else
        {
            boolean extAvailable = false;
            boolean intAvailable = false;

            String state = Environment.getExternalStorageState();
            boolean available = state.equals(Environment.MEDIA_MOUNTED);

            // checking to see if the directory exists
            File storageDir = null;

            // External storage is checked first, so an existing .bibles folder there wins over an
            // internal one.
            if (available)
            {
                extAvailable = true;
                File appDir = getExternalFilesDir(null);
                storageDir = new File(appDir, ".bibles");
                if (storageDir.exists() && storageDir.isDirectory())
                {
                    setDir = true;
                    AppHelper.setPreference("storagePath", storageDir.getPath() + "/");
                }
            }

            // The internal files folder counts only if it exists, is writable and is a directory.
            if (!setDir)
            {
                File filesDir = getFilesDir();
                if (filesDir != null && filesDir.exists()
                        && filesDir.canWrite() && filesDir.isDirectory())
                {
                    intAvailable = true;
                    storageDir = new File(filesDir, ".bibles");
                    if (storageDir.exists()
                            && storageDir.isDirectory())
                    {
                        setDir = true;
                        AppHelper.setPreference("storagePath", storageDir.getPath() + "/");
                    }
                }
            }

            // No .bibles folder exists anywhere yet, so choose where to create one.
            if (!setDir)
            {
                // getExternalFilesDir can return null even when the medium reports mounted, and
                // then external storage is dropped.
                if (extAvailable && getExternalFilesDir(null) == null)
                    extAvailable = false;
                // Both places are usable, so free space decides: SD 2.0 GB against internal 5.0 GB
                // picks internal, while SD 4.0 GB picks external whatever internal has.
                if (intAvailable && extAvailable) {
                    DecimalFormat myDecimalFormatter = new DecimalFormat("#.#");

                    StatFs sdStat = new StatFs(Environment.getExternalStorageDirectory().getPath());
                    double sdAvailSize = getAvailableGigabytes(sdStat);

                    // one binary gigabyte equals 1,073,741,824 bytes
                    StatFs internalStat = new StatFs(getFilesDir().toString());
                    double availSpace = getAvailableGigabytes(internalStat);

                    // prefer external storage when it has more than 3 GB or at least as much as internal
                    if (sdAvailSize > 3 || sdAvailSize >= availSpace)
                        intAvailable = false;
                    else
                        extAvailable = false;
                    Log.d("BibleApp", "SD Avail " + myDecimalFormatter.format(sdAvailSize) +
                            " GB, App Avail " + myDecimalFormatter.format(availSpace) + " GB");
                }
                if (extAvailable) {
                    AppHelper.setPreference("storagePath", getExternalFilesDir(null).getPath() + "/.bibles/");
                    setDir = true;
                } else if (intAvailable) {
                    AppHelper.setPreference("storagePath", getFilesDir().getPath() + "/.bibles/");
                    setDir = true;
                } else {
                    // Neither location is usable; the message dialog closes the activity once it
                    // is dismissed.
                    showMessageDialog(getString(R.string.sd_not_found));
                }
            }
        }

        if (setDir)
        {
            // The saved path is read back, so both newly chosen and reused folders go through
            // here.
            File outdir = new File(AppHelper.getPreference("storagePath"));

            // A freshly created folder holds no volumes, so loadVolumes runs only for a folder
            // that already existed. A failed mkdirs is only logged, and processVolumeList still
            // runs.
            if (!outdir.exists())
            {
                if(!outdir.mkdirs())
                {
                    Log.d("BibleApp", "Directory " + outdir.toString() + " wasn't created!");
                }
            }
            else
                VolumeManager.loadVolumes();
            processVolumeList();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch(requestCode) {
            // 170 is the request code used by every permission request in checkStoragePermission.
            case 170: {
                // An empty result array, as from an interrupted request, counts as a denial; each
                // denial re-enters checkStoragePermission, which asks again or gives up.
                if(grantResults.length < 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
                {
                    permissionRequests++;
                    checkStoragePermission();
                }
                else
                    initializeApp();

                break;
            }
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Passing null discards any saved instance state, so the screen always starts fresh.
        super.onCreate(null);

        setContentView(R.layout.titlescreen);
        permissionCheckNeeded = AppHelper.needsPermissionCheck();
        if(permissionCheckNeeded)
            checkStoragePermission();
        else
            initializeApp();
    }

    private void initializeApp()
    {
        // Created on every initialization and stored in the static field served by
        // getAnalyticsManager.
        analyticsManager = AppHelper.createAnalyticsManager(this);

        if (AppHelper.getBoolean("immersive_mode"))
        {
            AppHelper.applyImmersiveMode(getWindow());
        }

        // The "names" and "ids" extras are parallel arrays; when both are present, storage
        // selection and processVolumeList are skipped entirely.
        Bundle extras = getIntent().getExtras();
        String titleArray[] = null;
        int idArray[] = null;
        if(extras != null){
            titleArray = extras.getStringArray("names");
            idArray = extras.getIntArray("ids");
        }

        if (titleArray != null && idArray != null) {
            ArrayList<String> volTitles = new ArrayList<String>();
            ArrayList<String> volIDs = new ArrayList<String>();

            // The loop runs over the titles, so the id array must be at least as long.
            for (int i = 0; i < titleArray.length; i++) {
                volTitles.add(titleArray[i]);
                // These ids get a leading minus, so 12 becomes "-12"; ids collected in
                // processVolumeList are passed without it.
                volIDs.add("-" + idArray[i]);
            }
            startDownloads(volTitles, volIDs);
        }
        else
        {
            chooseStorageDirectory();
        }
    }

    @SuppressLint("NewApi")
    private void checkStoragePermission()
    {
        // The path is read straight from the default shared preferences rather than through
        // AppHelper.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String path = preferences.getString("storagePath", "");
        // No permission is requested when no path has been chosen yet, when the path lies in the
        // app's own folders (the package name appears after its start), or below API 23. In those
        // cases the app starts at once.
        if (path.indexOf(getPackageName()) > 0 || path.isEmpty()
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            initializeApp();
        }
        else
        {
            // The version test is repeated because checkSelfPermission exists only from API 23.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && this.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)
            {
                // The system advises explaining first: OK asks again, and cancelling the dialog
                // closes the screen.
                if(shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                    ActionDialog dlgMsg = AppHelper.showActionDialog(this,
                            getString(R.string.permission_missing), getString(R.string.permission_rationale_msg),
                            new String[]{ getString(R.string.ok) },
                            new DialogAction[]{ new DialogAction() { @Override public void onClick(Dialog d) {
                                d.dismiss();
                                TitleActivity.this.requestPermissions(new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        170);
                            } } },
                            false);
                    if(dlgMsg != null)
                    {
                        dlgMsg.setOnCancelListener(
                                new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        finish();
                                    }
                                });
                    }
                }
                else if(permissionRequests > 5)
                {
                    ActionDialog dlgMsg = AppHelper.showActionDialog(this,
                            getString(R.string.permission_missing),
                            String.format(getString(R.string.permission_settings_msg), getString(R.string.app_name)),
                            new String[]{getString(R.string.ok)},
                            new DialogAction[]{new DialogAction() {
                                @Override
                                public void onClick(Dialog d) {
                                    d.dismiss();
                                    TitleActivity.this.finish();
                                }
                            }}, false);
                    if(dlgMsg != null)
                    {
                        dlgMsg.setOnCancelListener(
                                new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        finish();
                                    }
                                });
                    }
                }
                else
                {
                    // The result arrives in onRequestPermissionsResult under the same request
                    // code.
                    requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            170);
                }
            }
            else
                initializeApp();
        }
    }

    /**
     * Looks for a file named after the id in the root of the assets, so id 7 matches "7.jet". Any
     * failure listing the assets counts as not bundled.
     */
    boolean hasAssetVolume(int id)
    {
        try {
            AssetManager assetManager = getAssets();
            String[] arr = assetManager.list("");
            for(int i=0 ; i < arr.length ; ++i)
                if(arr[i].compareTo(id + ".jet") == 0)
                    return true;
        }
        catch(Exception e)
        {
        }

        return false;
    }
    /**
     * volTitles and volIDs are parallel. The dialog is built first so that the counter is set
     * before any task can finish.
     */
    private void startDownloads(final ArrayList<String> volTitles, ArrayList<String> volIDs) {
        showProgressDialog(volTitles.size(), getString(R.string.installing_data),
                volTitles.toArray(new String[0]));
        for (int i = 0; i < volIDs.size(); i++) {
            // The loop index becomes the task id, which picks the progress bar row in
            // onDownloadProgress.
            VolumeDownloadTask<DownloadProgressListener> download = new VolumeDownloadTask<DownloadProgressListener>(this, i);
            download.executeOnExecutor(AppHelper.getExecutor(), volIDs.get(i), volTitles.get(i));
        }
    }

    public void showProductSelection()
    {
        // If a volume is already current or has been chosen before, selection is skipped and the
        // volume list is processed directly.
        if(AppHelper.getCurrentVolumeId() >= 0 || AppHelper.getBoolean("selected_volume"))
        {
            processVolumeList();
        }
        else
        {
            // No products are known, so a connection error is shown and OK closes the screen.
            if(VolumeManager.getProducts().size() == 0)
                AppHelper.showDialog(this, null, getString(R.string.error_connection),
                        new String[]{ getString(R.string.ok) },
                        new DialogAction[]{ new DialogAction() { @Override public void onClick(Dialog d) {
                            d.dismiss();
                            finish();
                        } } });
            else
            {
                LayoutInflater inflater = (LayoutInflater) this
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The SelectProduct view is inflated without a parent and laid over the whole
                // content frame.
                final SelectProduct popup = (SelectProduct) inflater.inflate(R.layout.select_product, null);
                FrameLayout layout = (FrameLayout) findViewById(android.R.id.content);
                layout.addView(popup, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
            }
        }
    }

    void checkSpaceAndDownload(final ArrayList<String> volTitles, ArrayList<String> volIDs)
    {
        File outdir = new File(getStoragePath());

        // A failure here is not checked; the .nomedia step below and the space check still run.
        if (!outdir.exists())
            outdir.mkdirs();

        // ensure we create a NOMEDIA file so certain Android system apps don't scan through it
        File nomedia = new File(outdir, ".nomedia");
        if (!nomedia.exists())
        {
            try {
                nomedia.createNewFile();
            }
            catch (Exception e)
            {
                //just catch the exception in case we can't, we did our part
            }
        }

        // Nothing is left to install from the bundle, so the app opens directly.
        if (volTitles.size() == 0)
            openMainActivity();
        else {
            StatFs sdStat = new StatFs(getStoragePath());
            double sdAvailSize = getAvailableGigabytes(sdStat);

            // we're low on space
            if (sdAvailSize < AppHelper.minFreeSpaceGb) {
                String volumeTitles = "";
                // Titles are joined with ", ", so "A" and "B" become "A, B".
                for (int t = 0; t < volTitles.size(); t++) {
                    if (t > 0) volumeTitles += ", ";
                    volumeTitles += volTitles.get(t);
                }
                AppHelper.showDialog(this, null,
                        String.format(getString(R.string.not_enough_space), volumeTitles),
                        new String[]{getString(R.string.ok)},
                        new DialogAction[]{new DialogAction() {
                            @Override
                            public void onClick(Dialog d) {
                                d.dismiss();
                                // With at least one volume already installed the app can still
                                // open; otherwise the screen just closes.
                                if (VolumeManager.getInstalledVolumes().size() > 0)
                                    openMainActivity();
                                else
                                    finish();
                            }
                        }});
            } else
                startDownloads(volTitles, volIDs);
        }
    }

    /**
     * First restarts downloads recorded in the user database, then walks volumes.xml to sort each
     * volume into bundled install, background download or nothing to do.
     */
    private void processVolumeList()
    {
        try
        {
            SQLiteDatabase db = AppHelper.getUserDatabase();
            if(db != null) {
                // sqlite_master is queried first, so a user database without a downloads table is
                // passed over without an error.
                Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='downloads';", null);
                c.moveToFirst();
                if (!c.isAfterLast())
                {
                    c.close();

                    c = db.rawQuery("select title, id from downloads", null);
                    c.moveToFirst();
                    // Each row restarts DownloadService with its title and id.
                    while (!c.isAfterLast()) {
                        String title = c.getString(0);
                        int id = c.getInt(1);
                        Intent i = new Intent(getApplicationContext(), DownloadService.class);
                        i.putExtra("title", title);
                        i.putExtra("volumeID", id);
                        startService(i);
                        c.moveToNext();
                    }
                    c.close();
                }
                else
                    c.close();
            }
        }
        catch(Exception e){}

        try{
            // Each volume element carries an id and title, plus optional update and version
            // attributes.
            InputStream is = getApplicationContext().getAssets().open("volumes.xml");
            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document dom = db.parse(is);
            is.close();
            Element root = dom.getDocumentElement();
            NodeList items = root.getElementsByTagName("volume");

            // titles and IDs are kept in two parallel lists
            ArrayList<String> volTitles = new ArrayList<String>();
            ArrayList<String> volIDs = new ArrayList<String>();
            String msg = "";
            AppHelper.initialize(this);
            boolean bShown = false;
            // With no listed volumes, or when products are required, setup takes over and this
            // method returns early. It returns if no volume has been chosen, or if products.json
            // is missing or yields no products.
            if(items.getLength() == 0 || AppHelper.getBoolean("require_products"))
            {
                if(AppHelper.getCurrentVolumeId() < 0 && !AppHelper.getBoolean("selected_volume"))
                {
                    AppSetup.start(this);
                    return;
                }
                else if(!(new File(getFilesDir(), "products.json")).exists() || VolumeManager.getProducts().size() == 0)
                {
                    AppSetup.start(this);
                    return;
                }
            }
            for (int i = 0; i < items.getLength(); i++) {
                Node item = items.item(i);
                int id = Integer.parseInt(item.getAttributes().getNamedItem("id").getNodeValue());
                // Excluded volumes are skipped before SearchStore.update is reached.
                if(AppHelper.isExcludedVolume(id))
                    continue;
                String title = item.getAttributes().getNamedItem("title").getNodeValue();

                boolean inApp = hasAssetVolume(id);
                boolean inContentDir = VolumeManager.isInstalled(id);
                int update = 0;
                // A missing or non-numeric update attribute leaves 0, which turns off the update
                // comparison below.
                try { update = Integer.parseInt(item.getAttributes().getNamedItem("update").getNodeValue()); }
                catch(Exception e2){}
                int version = 0;
                try{
                    String strVersion = item.getAttributes().getNamedItem("version").getNodeValue();
                    // A version starting with "0" counts as 0, so "05" gives 0 and "3" gives 3; a
                    // missing attribute also gives 0.
                    version = strVersion.startsWith("0") ? 0 : Integer.parseInt(strVersion);
                }
                catch(Exception e3){}
                // An update value forces a comparison: with update 4 and an installed version 3,
                // the bundled copy is reinstalled, while version 4 or more keeps the installed
                // one. A volume that is not installed is marked as not bundled, so it goes to the
                // background download path.
                if(inApp && update > 0)
                {
                    if(inContentDir)
                    {
                        Volume localVolume = VolumeManager.getInstalledVolume(id);
                        if(localVolume.version < update)
                            inContentDir = false;
                        else	// We're installed and the update is not greater
                            inApp = false;
                    }
                    else	// We're not installed so install this volume
                        inApp = false;
                }
                if (inApp)
                {
                    if (inContentDir)
                    {
                        Volume localVolume = VolumeManager.getInstalledVolume(id);
                        if(localVolume == null || version > localVolume.version)
                        {
                            // the local version is missing or older, so drop it
                            // and install the bundled one
                            VolumeManager.getInstalledVolumes().remove(id);
                            inContentDir = false;
                        }
                    }

                    // Bundled volumes to install are queued for checkSpaceAndDownload rather than
                    // downloaded.
                    if(!inContentDir) {
                        volTitles.add(title);
                        volIDs.add("" + id);
                    }
                }
                else {
                    // Neither bundled nor installed: its title goes into the notice and
                    // DownloadService fetches it in the background.
                    if (!inContentDir) {
                        if(msg.length() > 0)
                            msg += ", ";
                        msg += title;
                        Intent downloadService = new Intent(getApplicationContext(), DownloadService.class);
                        downloadService.putExtra("title", title);
                        downloadService.putExtra("volumeID", Integer.parseInt(item.getAttributes().getNamedItem("id").getNodeValue()));
                        startService(downloadService);
                        bShown = true;
                    }
                }
                // Runs for every volume that is not excluded, whichever branch it took.
                SearchStore.update(id);
            }

            // downloadDialogShown stays true while the notice is open; OK carries on with the
            // bundled installs.
            if (bShown) {
                AppHelper.downloadDialogShown = true;
                // The anonymous dialog action needs final references to the lists.
                final ArrayList<String> finalTitles = volTitles;
                final ArrayList<String> finalIDs = volIDs;
                AppHelper.showActionDialog(this, null,
                        String.format(getString(R.string.background_download_msg), msg),
                        new String[]{ getString(R.string.ok) },
                        new DialogAction[]{ new DialogAction() { @Override public void onClick(Dialog d) {
                            d.dismiss();
                            AppHelper.downloadDialogShown = false;
                            checkSpaceAndDownload(finalTitles, finalIDs);
                        } } }, false);
            } else
                checkSpaceAndDownload(volTitles, volIDs);
        }
        catch(Exception e)
        {
            // A parse or asset failure lands here after printing, and the screen does not move on.
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy(){
        // Resources are released before the framework's own teardown.
        AppHelper.releaseResources();
        super.onDestroy();
    }

    /**
     * Synchronized because tasks can finish close together and all change the counter and the
     * error strings. A result without a title is ignored and does not lower the counter.
     */
    @Override
    public synchronized void onDownloadFinished(final DownloadResult result)
    {
        if(result.title != null)
        {
            downloadCounter.decrement();

            if(!result.success)
            {
                // Separators are added only from the second failure on: failures "A" and "B" give
                // "A, B", with their reports on separate lines.
                if (errorMessages.length() > 0)
                {
                    errorMessages += ", ";
                    errorReports += "\n";
                }
                errorMessages += result.title;
                errorReports += result.errorReport;
            }

            // The last task has finished: installed volumes are reloaded and an outdated selected
            // volume is swapped for its fresh copy by id.
            if (downloadCounter.getCount() == 0)
            {
                VolumeManager.loadVolumes();
                Volume selVol = AppHelper.getSelectedVolume();
                if (selVol != null && selVol.isOutdated())
                    AppHelper.setSelectedVolume(VolumeManager.getVolume(selVol.id));
                progressDialog.cancel();
                progressDialog = null;

                if (errorMessages.length() > 0)
                {
                    String errorMsg = String.format(getString(R.string.download_fail_msg), errorMessages);
                    AppHelper.showDialog(this, getString(R.string.download_fail), errorMsg,
                            new String[] { getString(R.string.ok), getString(R.string.email_support) },
                            new DialogAction[] {
                                    new DialogAction() { @Override public void onClick(Dialog d) {
                                        d.dismiss();
                                        openMainActivity();
                                    } },
                                    new DialogAction() { @Override public void onClick(Dialog d) {
                                        // Opens a mail chooser with the build number and the
                                        // collected reports, then resets VolumeManager and closes
                                        // the screen without opening the main screen.
                                        d.dismiss();
                                        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                                        emailIntent.setType("message/rfc822");
                                        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Help installing content!");
                                        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                                                new String[] { "support@bibleapp.example" });

                                        final String emailMsg = "Product Version: "
                                                + TitleActivity.this.getResources().getString(R.string.build_number) + "\n";
                                        emailIntent.putExtra(Intent.EXTRA_TEXT, "I'm having difficulty downloading/installing content.\n\n"
                                                + "Error Report:\n" + emailMsg + errorReports);

                                        TitleActivity.this.startActivity(Intent.createChooser(emailIntent,
                                                "Email tech support"));
                                        VolumeManager.reset();
                                        finish();
                                    } }
                            });
                }
                else
                    openMainActivity();
            }
        }
    }
    /**
     * Uses the hold animation for both sides, and finish keeps Back from returning to this screen.
     */
    final void openMainActivity() {
        overridePendingTransition(R.anim.hold, R.anim.hold);
        this.startActivity(new Intent(this.getApplicationContext(), MainActivity.class));
        finish();
    }
    @Override
    public void onDownloadProgress(int progress, int taskID){
        // only the first ten tasks have a bar
        if(progressDialog != null && taskID < 10)
          {
            // The bar is found by its resource name, so task 3 uses "pbar3".
            String resourceName = "pbar" + taskID;
            ProgressBar bar = progressDialog.findViewById(getResources().getIdentifier(resourceName, "id", getPackageName()));
            double percentComplete = progress;
            // Maps 0 to 100 onto 5 to 100, so a bar is never empty: 0 shows 5, 50 gives 47.5, cut
            // to 47, then 52, and 100 shows 100.
            percentComplete = percentComplete * 95 / 100.0;
            bar.setProgress((int)percentComplete + 5);
          }
    }

    /**
     * The layout has ten fixed rows; the dialog cannot be cancelled, so only onDownloadFinished
     * closes it.
     */
    public void showProgressDialog(int count, String title, String[] titles) {
        Dialog dlg = new Dialog(this);
        dlg.setContentView(R.layout.progress_panel);
        dlg.setCancelable(false);

        // every task is counted, though only the first ten have a row
        downloadCounter.setCount(count);
        if(count > 10)
            count = 10;

        int i = 0;
        // Labels the rows in use; titles must hold at least as many entries as the capped count.
        for( ; i < count; i++) {
            TextView text = (TextView)dlg.findViewById(getResources().getIdentifier("text" + i, "id", this.getPackageName()));
            text.setText(titles[i]);
        }
        // Hides the unused rows, so a count of 3 labels rows 0 to 2 and hides rows 3 to 9.
        for( ; i < 10; i++) {
            View progress = dlg.findViewById(getResources().getIdentifier("progress" + i, "id", this.getPackageName()));
            progress.setVisibility(View.GONE);
            View text = dlg.findViewById(getResources().getIdentifier("text" + i, "id", this.getPackageName()));
            text.setVisibility(View.GONE);
        }

        dlg.setTitle(title);

        dlg.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        dlg.show();

        // Stored only after show, where the progress and finish callbacks can reach it.
        progressDialog = dlg;
    }

    /**
     * A non-empty message shows a dialog whose OK calls this method again with "", which closes
     * the screen; an empty or blank message closes it immediately.
     */
    private void showMessageDialog(String message)
    {
        if (message.trim().length() > 0)
        {
            AppHelper.showDialog(this, getTitle().toString(), message,
                    new String[]{getString(R.string.ok)},
                    new DialogAction[]{new DialogAction() { @Override public void onClick(Dialog d) {
                        d.dismiss();
                        showMessageDialog("");
                    } } });
        }
        else
            finish();
    }
}
