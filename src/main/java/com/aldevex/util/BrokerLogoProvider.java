/*
 * Fetches the MLS records configured for this customer from the server and caches them in a map
 * keyed by MLS id, which the name and code lookups read. refreshMlsInfo must run off the main
 * thread and fills the map through downloadMlsInfo. Until one refresh succeeds, every map lookup
 * returns null. The logo lookup reads MlsSwitchHelper instead, whose entries initializeSwitcher
 * builds from this map.
 */
package com.aldevex.util;

import android.os.Looper;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.mappers.MlsInfoMapper;
import com.aldevex.models.ApiTypeResultMap;
import com.aldevex.models.MlsInfo;
import com.aldevex.models.MLS;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import timber.log.Timber;

public class BrokerLogoProvider {

    /**
     * Null until refreshMlsInfo succeeds; each later refresh replaces the whole map rather than
     * merging into it.
     */
    private Map<Integer,MlsInfo> mlsInfoMap;

    private static BrokerLogoProvider instance;

    public static BrokerLogoProvider getInstance(){
        if(instance == null){
            instance = new BrokerLogoProvider();
        }

        return instance;
    }

    /**
     * Sends a GET to the base URL plus "/customers/mlses/" plus the configured customer short
     * code, with include_mls_details=1, and parses the reply with MlsInfoMapper. Request and parse
     * exceptions pass straight to the caller.
     */
    private ApiTypeResultMap<Integer, MlsInfo> downloadMlsInfo() throws AldeVexException, IOException {
        BrandConfig config = BrandConfig.getInstance();
        ApiTypeResultMap<Integer, MlsInfo> mlses = null;

        String url = BaseApplication.getBaseMraUrl() + "/customers/mlses/";

        url += config.getString("mraCustomerShortCode");

        if(!TextUtils.isEmpty(url)) {

            BaseHttpService service = BaseHttpService.createForm();

            Map<String, String> params = new HashMap<>();
            params.put("include_mls_details", "1");

            mlses = service.requestParsed(url, params, BaseHttpService.HttpMethod.GET, new MlsInfoMapper());
        }
        else
            mlses = new ApiTypeResultMap<>();

        return mlses;
    }

    public String getMlsName(int mlsId){

        String mlsName = null;

        if(this.mlsInfoMap != null){
            MlsInfo mlsInfo = this.mlsInfoMap.get(mlsId);
            if(mlsInfo != null){
                mlsName = mlsInfo.getName();
            }
        }

        return mlsName;
    }

    /**
     * The broker reciprocity logo of this MLS, or null when the MLS is not known.
     */
    public String getLogoUrl(int mlsId){
        MLS mls = MlsSwitchHelper.getInstance().getMls(mlsId);
        return mls != null ? mls.getLogoUrl() : null;
    }

    /**
     * Returns the MlsInfo description as the code, or null when the map is not loaded or has no
     * such id.
     */
    public String getMlsCode(int mlsId){

        String mlsCode = null;

        if(this.mlsInfoMap != null){
            MlsInfo mlsInfo = this.mlsInfoMap.get(mlsId);
            if(mlsInfo != null){
                mlsCode = mlsInfo.getDescription();
            }
        }

        return mlsCode;
    }

    /**
     * Returns a name only when exactly one MLS is cached, so customers with several MLSes and an
     * unloaded map both give null.
     */
    public String getSingleMlsName(){

        String mlsName = null;

        if(this.mlsInfoMap != null && this.mlsInfoMap.size() == 1){
            MlsInfo mlsInfo = this.mlsInfoMap.values().iterator().next();
            if(mlsInfo != null){
                mlsName = mlsInfo.getName();
            }
        }

        return mlsName;
    }

    /**
     * On the UI thread the call only logs an error and returns, so no network work blocks it and
     * the old map stays in place. If the download throws, the assignment is skipped and the
     * previous map also survives.
     */
    public void refreshMlsInfo() throws AldeVexException, IOException {
        boolean isOnUIThread = Thread.currentThread() == Looper.getMainLooper().getThread();
        Timber.d("Downloading MLS data. Is on UIThread? " + isOnUIThread);
        if(isOnUIThread) {
            Timber.e("MLS info update must be called on a background thread");
        }
        else {
            ApiTypeResultMap<Integer,MlsInfo> mlsInfoApiResult = downloadMlsInfo();
            mlsInfoMap = mlsInfoApiResult.getResultList();
        }
    }

    public Map<Integer, MlsInfo> getMlsInfoMap() {
        return mlsInfoMap;
    }
}
