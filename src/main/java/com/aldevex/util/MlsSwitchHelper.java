/*
 * Keeps one MLS object per MLS id, built from the records BrokerLogoProvider downloaded, and
 * tracks which MLS is current. setAnnotations spreads search results onto the stored MLS objects
 * so counts and the active list can be read. assignAnnotations and getBestMlsForAnnotations count
 * on new MLS objects and leave the stored counts unchanged. The current id is saved in shared
 * preferences under "currentMls". initializeSwitcher registers nothing unless
 * BrokerLogoProvider.refreshMlsInfo has succeeded first.
 */
package com.aldevex.util;

import android.content.SharedPreferences;
import android.util.SparseArray;

import com.aldevex.BaseApplication;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.ChangeEvent;
import com.aldevex.events.PushEventBus;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.mappers.MlsOfficeMapper;
import com.aldevex.models.MLS;
import com.aldevex.models.MlsInfo;
import com.aldevex.models.Office;
import com.aldevex.search.Coordinate;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.OptionList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import timber.log.Timber;

public class MlsSwitchHelper{

    private static MlsSwitchHelper instance;
    /**
     * Keyed by MLS id. SparseArray iterates keys in ascending order, which sets the order of
     * getMlsList and decides ties in the best-MLS searches.
     */
    private SparseArray<MLS> mlsById = new SparseArray<>();

    /**
     * 0 means not yet loaded. Most getters read this field directly, so they see 0 and return
     * empty values until getCurrentMlsId or setCurrentMls has run.
     */
    private int currentMlsId = 0;

    public static MlsSwitchHelper getInstance(){
        if(instance == null)
            instance = new MlsSwitchHelper();

        return instance;
    }

    public static boolean initializeSwitcher()
    {
        MlsSwitchHelper switcher = MlsSwitchHelper.getInstance();
        Map<Integer, MlsInfo> mlsInfoList = BrokerLogoProvider.getInstance().getMlsInfoMap();

        if(mlsInfoList != null) {
            for(MlsInfo mi : mlsInfoList.values() ) {
                switcher.addMls(mi);
            }
        }

        // Office data is requested with no coordinate, so no parameters are sent. The result is
        // true when office branding is disabled or the request succeeds.
        return switcher != null && switcher.uploadOfficeData(null);
    }

    public void addMls(MlsInfo mi) {
        // A repeated id replaces the earlier entry, along with any annotations it held.
        mlsById.put( mi.getId(), new MLS(mi) );
    }

    public List<MLS> getMlsList()
    {
        List<MLS> mlsList = new ArrayList<MLS>();
        for(int i = 0; i < mlsById.size(); i++) {
            int key = mlsById.keyAt(i);
            mlsList.add(mlsById.get(key));
        }
        return mlsList;
    }

    public void setAnnotations(List<HomeAnnotation> annotations) {
        // Counts are rebuilt from scratch on each call; addAnnotation drops annotations whose MLS
        // id is not registered.
        resetAll();

        if( annotations != null ) {
            boolean enableClusters = BrandConfig.getInstance().getBoolean("mraEnableMarkerClusters");

            for (HomeAnnotation homeAnnotation : annotations) {
                // With marker clusters enabled, a cluster counts as its member annotations rather
                // than as one result.
                if (enableClusters && homeAnnotation.isCluster()) {
                    for (HomeAnnotation clusterAnnotation : homeAnnotation.getClusterAnnotations()) {
                        addAnnotation(clusterAnnotation);
                    }
                } else {
                    addAnnotation(homeAnnotation);
                }
            }
        }

        // the current MLS has no results, so announce the MLS with the most
        if(getCurrentMlsResultCount() == 0) {
            // If no MLS has results, getBestMlsId returns the current id and the event is still
            // posted with it.
            int bestMls = getBestMlsId();
            PushEventBus.post(new ChangeEvent(bestMls));
        }
    }

    public int getBestMlsId()
    {
        // Starts from the current MLS, so another one wins only with strictly more results. With
        // counts of current 4, A 4 and B 7, B is returned; if all are 4, the current id stays.
        int bestMls = currentMlsId;
        int mlsCount = getCurrentMlsResultCount();

        for(int i = 0; i < mlsById.size(); i++) {
            int key = mlsById.keyAt(i);
            if (mlsById.get(key).getAnnotationCount() > mlsCount) {
                bestMls = mlsById.get(key).getId();
                mlsCount = mlsById.get(key).getAnnotationCount();
            }
        }
        return bestMls;
    }

    public int getCurrentMlsId(){

        // Lazily loads the saved choice. A stored 0 or a missing key leaves it at 0, so the
        // preference is read again on the next call.
        if(currentMlsId == 0){
            SharedPreferences sp = BaseApplication.getPreferences();
            currentMlsId = sp.getInt("currentMls", 0);
        }

        return currentMlsId;
    }

    public MLS getCurrentMls()
    {
        return mlsById.get(currentMlsId);
    }

    public String getCurrentMlsName() {
        String mlsName = "";

        if(mlsById.get(currentMlsId) != null) {
            mlsName = mlsById.get(currentMlsId).getName();
        }
        return mlsName;
    }

    public int getCurrentMlsResultCount() {
        int count = 0;
        if(mlsById.get(currentMlsId) != null) {
            count = mlsById.get(currentMlsId).getAnnotationCount();
        }
        return count;
    }

    public String getCurrentMlsShortName() {
        String mlsShortName = "";
        if(mlsById.get(currentMlsId) != null) {
            mlsShortName = mlsById.get(currentMlsId).getShortName();
        }
        return mlsShortName;
    }

    public String getCurrentMlsWebsite() {
        String website = "";
        if(mlsById.get(currentMlsId) != null) {
            website = mlsById.get(currentMlsId).getOfficeWebsite();
        }
        return website;
    }

    public String getCurrentMlsLogoUrl() {
        String url = "";
        if(mlsById.get(currentMlsId) != null) {
            url = mlsById.get(currentMlsId).getLogoUrl();
        }
        return url;
    }

    public String getCurrentMlsEmail() {
        String email = "";
        if(mlsById.get(currentMlsId) != null) {
            email = mlsById.get(currentMlsId).getOfficeEmail();
        }
        return email;
    }

    public String getCurrentMlsPhone() {
        String phone = "";
        if(mlsById.get(currentMlsId) != null) {
            phone = mlsById.get(currentMlsId).getOfficePhone();
        }
        return phone;
    }

    /**
     * The current MLS's office name, or "".
     */
    public String getOfficeName() {
        MLS mls = mlsById.get(currentMlsId);
        return mls != null ? mls.getOfficeName() : "";
    }

    /**
     * The current MLS's office street, or "".
     */
    public String getAddressLine1() {
        MLS mls = mlsById.get(currentMlsId);
        return mls != null ? mls.getOfficeStreet() : "";
    }

    /**
     * The current MLS's office city, state and zip, or "".
     */
    public String getAddressLine2() {
        MLS mls = mlsById.get(currentMlsId);
        return mls != null ? mls.getFullAddress() : "";
    }

    public String getCurrentOfficePhone(){

        String officePhone = "";

        if(mlsById.get(currentMlsId) != null) {
            officePhone = mlsById.get(currentMlsId).getOfficePhone();
        }
        return officePhone;
    }

    protected void addAnnotation( HomeAnnotation homeAnnotation )
    {
        if( homeAnnotation != null ) {
            int mlsId = homeAnnotation.getMlsId();
            if (mlsById.get(mlsId) != null) {
                mlsById.get(mlsId).addAnnotation(homeAnnotation);
            }
        }
    }

    /**
     * Counts are gathered on new MLS objects built from the registered ones, not on the entries in
     * mlsById. The order comes from mergeAnnotations.
     */
    public List<HomeAnnotation> assignAnnotations(List<HomeAnnotation> annotations)
    {

        SparseArray<MLS> tempMlsById = new SparseArray<>();
        for(MLS mls : getMlsList()){
            tempMlsById.put( mls.getId(), new MLS(mls) );
        }

        for( HomeAnnotation homeAnnotation : annotations ) {
            if( homeAnnotation != null ) {
                int mlsId = homeAnnotation.getMlsId();
                if(tempMlsById.get(mlsId) != null) {
                    tempMlsById.get(mlsId).addAnnotation(homeAnnotation);
                }
            }
        }

        List<HomeAnnotation> mergedAnnotations = mergeAnnotations(tempMlsById);
        return mergedAnnotations;
    }

    public int getBestMlsForAnnotations(List<HomeAnnotation> annotations)
    {
        // Stays 0 when no registered MLS receives an annotation. Ties go to the lowest id because
        // only a strictly higher count replaces the pick.
        int bestMlsId = 0;

        SparseArray<MLS> tempMlsById = new SparseArray<>();
        for(MLS mls : getMlsList()){
            tempMlsById.put( mls.getId(), new MLS(mls) );
        }

        for( HomeAnnotation homeAnnotation : annotations ) {
            if( homeAnnotation != null ) {
                int mlsId = homeAnnotation.getMlsId();
                if(tempMlsById.get(mlsId) != null) {
                    tempMlsById.get(mlsId).addAnnotation(homeAnnotation);
                }
            }
        }

        int count = 0;


        for(int i = 0; i < tempMlsById.size(); i++) {
            int key = tempMlsById.keyAt(i);
            if (tempMlsById.get(key).getAnnotationCount() > count) {
                bestMlsId = tempMlsById.get(key).getId();
                count = tempMlsById.get(key).getAnnotationCount();
            }
        }

        return bestMlsId;
    }

    public void setCurrentMls(int mlsId)
    {
        currentMlsId = mlsId;

        // apply queues the preference write in the background; the field is already updated, so
        // reads see the new id at once.
        SharedPreferences sp = BaseApplication.getPreferences();
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("currentMls", currentMlsId);
        editor.apply();

        HsAnalytics.updateMls();
    }

    public List<MLS> getActiveMlsList()
    {
        List<MLS> activeMlsList = new ArrayList<MLS>();

        // add every MLS with results and the currently selected MLS
        for(int i = 0; i < mlsById.size(); i++) {
            int key = mlsById.keyAt(i);
            if (mlsById.get(key).getAnnotationCount() > 0 || mlsById.get(key).getId() == currentMlsId) {
                activeMlsList.add(mlsById.get(key));
            }
        }

        return activeMlsList;
    }

    /**
     * Lists the current MLS's annotations first, then inserts the first annotation of each other
     * MLS starting at position 5. With 10 current annotations and two other MLSes, they land at
     * indexes 5 and 6. With only 3 current, min clamps to the list size, so they are appended at 3
     * and 4.
     */
    private List<HomeAnnotation> mergeAnnotations(SparseArray<MLS> tempMlsById)
    {
        List<HomeAnnotation> mergedAnnotations = new ArrayList<>();
        if(tempMlsById.get(currentMlsId) != null) {
            mergedAnnotations.addAll(tempMlsById.get(currentMlsId).getAnnotations());
        }
        List<HomeAnnotation> otherAnnotations = new ArrayList<>();

        for(int i = 0; i < tempMlsById.size(); i++) {
            int key = tempMlsById.keyAt(i);
            if(key != currentMlsId) {
                HomeAnnotation testHomeAnnotation = tempMlsById.get(key).getFirstAnnotation();

                if (testHomeAnnotation != null) {
                    otherAnnotations.add(testHomeAnnotation);
                }
            }
        }

        for(int i = 0; i < otherAnnotations.size(); i++) {
            mergedAnnotations.add(Math.min(5 + i, mergedAnnotations.size()), otherAnnotations.get(i));
        }

        return mergedAnnotations;
    }

    /**
     * Returns the short name rather than the full name, or "" when the id is unknown.
     */
    public String getMlsName(int mlsId) {
        String mlsName = "";
        if(mlsById.get(mlsId) != null) {
            mlsName = mlsById.get(mlsId).getShortName();
        }
        return mlsName;
    }

    public int getMlsResultCount(int mlsId) {
        int count = 0;
        if(mlsById.get(mlsId) != null) {
            count = mlsById.get(mlsId).getAnnotationCount();
        }
        return count;
    }

    /**
     * Clears annotations but keeps every registered MLS.
     */
    public void resetAll() {
        for(int i = 0; i < mlsById.size(); i++) {
            int key = mlsById.keyAt(i);
            mlsById.get(key).clearAnnotations();
        }
    }

    public MLS getMls(int mlsId) {
        return mlsById.get(mlsId);
    }

    public void setOffice(int mlsId, Office office) {
        if(office != null) {
            // Requires mlsId to be registered, since the entry is dereferenced without a null
            // check.
            mlsById.get(mlsId).setOffice(office);
        }
    }

    /**
     * Option values are MLS ids as strings, with positions counted from 1; "Any" takes an empty
     * value and position 0. Without includeAny, only MLSes with results are listed. With
     * includeCount, the subtext reads "1 result" or "3 results".
     */
    public OptionList buildOptionList(boolean includeCount, boolean includeAny) {
        OptionList options = new OptionList();

        int count = 0;

        String subText = null;

        if(includeAny) {
            options.addItem("Any", "", 0);
        }

        MlsSwitchHelper switcher = MlsSwitchHelper.getInstance();
        if(switcher != null) {
            for (MLS mls : switcher.getMlsList()) {
                if (includeAny || mls.getAnnotationCount() > 0) {
                    if (includeCount) {
                        subText = mls.getAnnotationCount() + " result" + (mls.getAnnotationCount() == 1 ? "" : "s");
                    }
                    options.addItem(mls.getShortName(), Integer.toString(mls.getId()), ++count, mls.getShortName(), null, subText);
                }
            }
        }

        return options;
    }

    /**
     * With a coordinate, the request carries its latitude and longitude as lt and ln, plus one
     * m<id> entry per MLS holding its office id. The parsed result is not read here. True means
     * the request and parse finished without AldeVexException or IOException.
     */
    public boolean uploadOfficeData(Coordinate progressCenter) {

        if(BrandConfig.getInstance().getBoolean("mraOfficeBrandingEnabled") == false) {
            return true;
        }

        boolean bReturn = false;
        Map<String, String> param = null;
        if(progressCenter != null) {
            param = new HashMap<String, String>();
            param.put("lt", ""+progressCenter.getLatitude());
            param.put("ln", ""+progressCenter.getLongitude());
            for (int m = 0; m < getMlsList().size(); ++m) {
                MLS mls = getMlsList().get(m);
                param.put("m" + mls.getId(), mls.getOfficeId());
            }
        }

        try {
            BaseHttpService.createForm().getParsed(BrandConfig.getInstance().getString("mraMlsOfficeDataUrl"), param, new MlsOfficeMapper());

            Timber.d("Finished pulling MLS office data into the MlsSwitcher");

            bReturn = true;

        } catch (AldeVexException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bReturn;
    }
}
