/*
 * Fetches one gift-ticket API response on a background thread and turns it into a single
 * TicketAdditional for the delegate. Callers pass the URL, HTTP method and an action name to the
 * constructor, then call start with a DBAdapter, which stores the adapter and runs the task.
 * doInBackground sends the request, falls back to a cached body when the server gives none, and
 * hands the text to parseJson, which fills mTicketAdditional according to the action. onPreExecute
 * and onPostExecute tell the delegate when work begins and whether it ended in success or failure.
 */
package cn.telnolio.telnolio.task.api.gift;

import android.os.AsyncTask;

import cn.telnolio.telnolio.db.sqlite.DBAdapter;
import cn.telnolio.telnolio.model.object.gift_ticket.CommonTicket;
import cn.telnolio.telnolio.model.object.gift_ticket.TicketAdditional;
import cn.telnolio.telnolio.model.object.gift_ticket.TicketArea;
import cn.telnolio.telnolio.model.object.gift_ticket.TicketCinema;
import cn.telnolio.telnolio.model.object.gift_ticket.TicketFilm;
import cn.telnolio.telnolio.model.object.gift_ticket.TicketSpecialService;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.task.common.AsyncTaskResult;
import cn.telnolio.telnolio.util.common.UTIL;
import cn.telnolio.telnolio.util.network.connect.ConnectServer;
import cn.telnolio.telnolio.util.others.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftTicketOnlineTask extends AsyncTask<Void, Void, AsyncTaskResult<TicketAdditional>> {
    
    private static final String TAG = "GiftTicketOnlineTask";
    
    /**
     * Filled in place by parseJson and handed to the delegate as the success content; for each
     * action only errCode, errMsg and the matching list (cinemas, hot or coming films, areas or
     * common tickets) are written.
     */
    private TicketAdditional mTicketAdditional = new TicketAdditional();

    private AsyncTaskDelegate<TicketAdditional> mDelegate;

    private String mRequestUrl;
    private String mMethod;
    private String mRequestAction;
    /**
     * Set only by start, and read both in doInBackground and in parseJson's error path, so the
     * task has to be run through start and not through execute alone.
     */
    private DBAdapter mDBAdapter;

    /**
     * Only stores its arguments; method is later compared case-insensitively against GET, POST,
     * PUT and DELETE.
     */
    public GiftTicketOnlineTask(AsyncTaskDelegate<TicketAdditional> delegate, String url,
            String method, String requestAction) {
        mDelegate = delegate;
        this.mRequestUrl = url;
        this.mMethod = method;
        this.mRequestAction = requestAction;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before doInBackground, so the delegate hears of the task before
        // any network work begins.
        mDelegate.willStart(this);
    }

    @Override
    protected AsyncTaskResult<TicketAdditional> doInBackground(Void... params) {
        String json = null;
        
        // A null URL ends the task before any request or cache lookup.
        if (this.mRequestUrl == null) {
            Logger.d(TAG, "request url is null!");
            return AsyncTaskResult.createErrorResult("request url is null!", null);
        } else {
            ConnectServer server = new ConnectServer();
            // A method other than these four sends nothing and leaves json null for the cache
            // fallback below.
            if (this.mMethod.equalsIgnoreCase("GET")) {
                json = server.httpGet(this.mRequestUrl);
            } else if (this.mMethod.equalsIgnoreCase("POST")) {
                // POST and PUT send no body here; the URL alone carries the request.
                json = server.httpPost(this.mRequestUrl, null);
            } else if (this.mMethod.equalsIgnoreCase("PUT")) {
                json = server.httpPut(this.mRequestUrl,null);
            } else if (this.mMethod.equalsIgnoreCase("DELETE")) {
                json = server.httpDelete(this.mRequestUrl); 
            }
            
            // Fall back to the cached response when the server returns nothing
            json = mDBAdapter.GetCacheJsonWhenGetNullFromServer(this.mRequestUrl, json);
        }
        Logger.d(TAG, "mRequestAction=" + mRequestAction + ", mRequestUrl=" + mRequestUrl);
        String result = null;
        try {
            result = parseJson(json, mRequestAction);
            Logger.d(TAG, "result==null ? " + (result==null));
            
            // A non-null result only means the text was read, even when the server's errCode
            // reported a failure, so receivers must check errCode and errMsg on the returned
            // object.
            if (result != null) {
                return AsyncTaskResult.createNormalResult(mTicketAdditional);
            } else {
                return AsyncTaskResult.createErrorResult(result, null);
            }
        } catch (JSONException e) {
            return AsyncTaskResult.createErrorResult(result, null);
        }
    }

    
    @Override
    protected void onPostExecute(AsyncTaskResult<TicketAdditional> result) {
        super.onPostExecute(result);
        // Runs on the UI thread with doInBackground's return value and routes it to exactly one
        // delegate callback.
        if (result.isError()) {
            mDelegate.onFailed(this, result.getThrowable(), result.getErrorMsg());
        } else {
            mDelegate.onSuccess(this, result.getContent());
        }
    }

    /**
     * Returns "OK" when the text was read: for an unknown action nothing is filled, and for a head
     * whose errCode is not "0" or whose errMsg is not empty only errCode and errMsg are filled.
     * Returns null for empty input, an empty action or a JSONException.
     */
    private String parseJson(String jsonString, String requestAction) throws JSONException {
        if (jsonString == null || jsonString.equals(""))
            return null;
        if (requestAction == null || requestAction.equals(""))
            return null;
        try {
            // Each branch first reads head.errCode and head.errMsg and copies them to
            // mTicketAdditional; the body is read only when errCode is "0" and errMsg is empty, so
            // a head of errCode "2" with errMsg "x" leaves the list untouched.
            if ("getCinemas".equals(requestAction)) {
                JSONObject jsonRootObj = new JSONObject(jsonString);
                JSONObject jsonHead = jsonRootObj.getJSONObject("head");
                String errCode = jsonHead.getString("errCode");
                String errMsg = jsonHead.getString("errMsg");
                Logger.d(TAG, "errCode=" + errCode +", errMsg=" + errMsg);
                mTicketAdditional.errCode = errCode;
                mTicketAdditional.errMsg = errMsg;
                if (errCode.equals("0") && errMsg.equals("")) {
                    JSONObject jsonBody = jsonRootObj.getJSONObject("body");
                    Logger.d(TAG, "body=" + jsonBody.toString());
                    
                    JSONArray jsonObjs = jsonBody.getJSONArray("cinemas");
                    Logger.d(TAG, "jsonObjs.length=" + jsonObjs.length());
                    for (int i = 0; i < jsonObjs.length(); i++) {
                        JSONObject jsonObj = (JSONObject)jsonObjs.get(i);
                        TicketCinema ticketCinema = new TicketCinema();
                        // getInt and getString throw JSONException for a missing key, so one
                        // cinema lacking any of these fields aborts the whole parse and drops the
                        // cache entry.
                        ticketCinema.lowestPrice = jsonObj.getInt("lowestPrice");
                        ticketCinema.remainCount = jsonObj.getInt("remainCount");
                        ticketCinema.screenDate = jsonObj.getString("screenDate");
                        
                        // Every cinema must carry a specialService array, which may be empty; each
                        // entry becomes a TicketSpecialService in response order.
                        JSONArray specialServiceJsonArr = jsonObj.getJSONArray("specialService");
                        Logger.d(TAG, "specialServiceJsonArr length=" + specialServiceJsonArr.length());
                        ArrayList<TicketSpecialService> ticketSpecialServices = new ArrayList<TicketSpecialService>();
                        for (int j = 0; j < specialServiceJsonArr.length(); j++) {
                            JSONObject specialServiceJsonObj = (JSONObject)specialServiceJsonArr.get(j);
                            TicketSpecialService ticketSpecialService = new TicketSpecialService();
                            ticketSpecialService.serviceName = specialServiceJsonObj.getString("serviceName");
                            ticketSpecialService.isSupport = specialServiceJsonObj.getInt("isSupport");
                            ticketSpecialService.remark = specialServiceJsonObj.getString("remark");
                            ticketSpecialServices.add(ticketSpecialService);
                        }
                        
                        ticketCinema.specialService = ticketSpecialServices;
                        ticketCinema.cinemaNo = jsonObj.getString("cinemaNo");
                        ticketCinema.cinemaName = jsonObj.getString("cinemaName");
                        ticketCinema.sellFlag = jsonObj.getInt("sellFlag");
                        ticketCinema.areaNo = jsonObj.getString("areaNo");
                        ticketCinema.areaName = jsonObj.getString("areaName");
                        ticketCinema.latlng = jsonObj.getString("latlng");
                        // The JSON number is read as a double and narrowed to float, so a score of
                        // 8.5 is stored as 8.5f.
                        ticketCinema.score = (float)jsonObj.getDouble("score");
                        ticketCinema.address = jsonObj.getString("address");
                        ticketCinema.cinemaLogo = jsonObj.getString("cinemaLogo");
                        mTicketAdditional.TicketCinemaList.add(ticketCinema);
                    }
                    Logger.d(TAG, "mTicketAdditional.TicketCinemaList.size="+mTicketAdditional.TicketCinemaList.size());
                }
            } else if ("getHotFilms".equals(requestAction) || "getComingFilms".equals(requestAction)) {
                JSONObject jsonRootObj = new JSONObject(jsonString);
                JSONObject jsonHead = jsonRootObj.getJSONObject("head");
                String errCode = jsonHead.getString("errCode");
                String errMsg = jsonHead.getString("errMsg");
                Logger.d(TAG, "errCode=" + errCode +", errMsg=" + errMsg);
                mTicketAdditional.errCode = errCode;
                mTicketAdditional.errMsg = errMsg;
                if (errCode.equals("0") && errMsg.equals("")) {
                    JSONObject jsonBody = jsonRootObj.getJSONObject("body");
                    Logger.d(TAG, "body=" + jsonBody.toString());
                    
                    JSONArray jsonObjs = jsonBody.getJSONArray("films");
                    Logger.d(TAG, "jsonObjs.length=" + jsonObjs.length());
                    for (int i = 0; i < jsonObjs.length(); i++) {
                        JSONObject jsonObj = (JSONObject)jsonObjs.get(i);
                        TicketFilm ticketFilm = new TicketFilm();
                        ticketFilm.memo = jsonObj.getString("memo");
                        // isNull is true for a missing key or an explicit JSON null, so these two
                        // counts are optional and otherwise keep their default; every other film
                        // field is required.
                        if (!jsonObj.isNull("numOfCinemas")) {
                            ticketFilm.numOfCinemas = jsonObj.getInt("numOfCinemas");
                        }
                        if (!jsonObj.isNull("numOfShows")) {
                            ticketFilm.numOfShows = jsonObj.getInt("numOfShows");
                        }
                        ticketFilm.filmNo = jsonObj.getString("filmNo");
                        ticketFilm.cName = jsonObj.getString("cName");
                        ticketFilm.lang = jsonObj.getString("lang");
                        ticketFilm.duration = jsonObj.getInt("duration");
                        ticketFilm.filmType = jsonObj.getString("filmType");
                        ticketFilm.byCompany = jsonObj.getString("byCompany");
                        ticketFilm.director = jsonObj.getString("director");
                        ticketFilm.actors = jsonObj.getString("actors");
                        ticketFilm.firstDate = jsonObj.getString("firstDate");
                        ticketFilm.poster = jsonObj.getString("poster");
                        ticketFilm.thumbnail = jsonObj.getString("thumbnail");
                        JSONArray stillJsonArr = jsonObj.getJSONArray("still");
                        // Arrays are sized from the JSON: three still URLs give a String[3], and
                        // an empty array gives a zero-length array, not null.
                        String[] still = new String[stillJsonArr.length()];
                        for (int j = 0; j < still.length; j++) {
                            still[j] = stillJsonArr.getString(j);
                        }
                        ticketFilm.still = still;
                        JSONArray videoJsonArr = jsonObj.getJSONArray("video");
                        String[] video = new String[videoJsonArr.length()];
                        for (int j = 0; j < video.length; j++) {
                            video[j] = videoJsonArr.getString(j);
                        }
                        ticketFilm.video = video;
                        ticketFilm.score = jsonObj.getDouble("score");
                        ticketFilm.imdbScore = jsonObj.getDouble("imdbScore");
                        ticketFilm.numOfPerson = jsonObj.getInt("numOfPerson");
                        ticketFilm.clientUrl = jsonObj.getString("clientUrl");
                        ticketFilm.originArea = jsonObj.getString("originArea");
                        ticketFilm.showType = jsonObj.getString("showType");
                        Logger.d(TAG, "memo=" + ticketFilm.memo);
                        
                        // Hot films go to TicketFilmList and coming films to
                        // TicketCommingFilmList; the other list is left as it was.
                        if ("getHotFilms".equals(requestAction)) {
                            mTicketAdditional.TicketFilmList.add(ticketFilm);
                        } else if ("getComingFilms".equals(requestAction)) {
                            mTicketAdditional.TicketCommingFilmList.add(ticketFilm);
                        }
                    }
                    // isSellTicket sits on the body, not on each film, and is optional; when it is
                    // absent or null the field keeps its default.
                    if (!jsonBody.isNull("isSellTicket")) {
                        boolean isSellTicket = jsonBody.getBoolean("isSellTicket");
                        mTicketAdditional.isSellTicket = isSellTicket;
                    }
                }
            } else if ("getAreaList".equals(requestAction)) {
                JSONObject jsonRootObj = new JSONObject(jsonString);
                JSONObject jsonHead = jsonRootObj.getJSONObject("head");
                String errCode = jsonHead.getString("errCode");
                String errMsg = jsonHead.getString("errMsg");
                Logger.d(TAG, "errCode=" + errCode +", errMsg=" + errMsg);
                mTicketAdditional.errCode = errCode;
                mTicketAdditional.errMsg = errMsg;
                if (errCode.equals("0") && errMsg.equals("")) {
                    JSONObject jsonBody = jsonRootObj.getJSONObject("body");
                    
                    JSONArray jsonObjs = jsonBody.getJSONArray("areas");
                    for (int i=0 ; i < jsonObjs.length(); i++) {
                        // opt returns null only for an index out of range; the loop bound keeps i
                        // in range, so here it returns the same element as get.
                        JSONObject jsonObj = (JSONObject)jsonObjs.opt(i);
                        TicketArea ticketArea = new TicketArea();
                        ticketArea.areaNo = jsonObj.getString("areaNo");
                        ticketArea.areaName = jsonObj.getString("areaName");
                        ticketArea.areaLevel = jsonObj.getInt("areaLevel");
                        ticketArea.pAreaNo = jsonObj.getString("pAreaNo");
                        // Unlike the film body's isSellTicket, each area's flag is required.
                        ticketArea.isSellTicket = jsonObj.getBoolean("isSellTicket");
                        mTicketAdditional.TicketAreaList.add(ticketArea);
                    }
                }
            } else if ("getCommTickets".equals(requestAction)) {
                JSONObject jsonRootObj = new JSONObject(jsonString);
                JSONObject jsonHead = jsonRootObj.getJSONObject("head");
                String errCode = jsonHead.getString("errCode");
                String errMsg = jsonHead.getString("errMsg");
                Logger.d(TAG, "errCode=" + errCode +", errMsg=" + errMsg);
                mTicketAdditional.errCode = errCode;
                mTicketAdditional.errMsg = errMsg;
                if (errCode.equals("0") && errMsg.equals("")) {
                    JSONObject jsonBody = jsonRootObj.getJSONObject("body");
                    
                    JSONArray jsonObjs = jsonBody.getJSONArray("tickets");
                    Logger.d(TAG, "jsonObjs.length=" + jsonObjs.length());
                    // Each ticket needs all eight keys; price is read as a double and narrowed to
                    // float.
                    for (int i = 0; i < jsonObjs.length(); i++) {
                        JSONObject jsonObj = (JSONObject)jsonObjs.get(i);
                        CommonTicket commonTicket = new CommonTicket();
                        commonTicket.range = jsonObj.getString("range");
                        commonTicket.memo = jsonObj.getString("memo");
                        commonTicket.ticketNo = jsonObj.getString("ticketNo");
                        commonTicket.ticketName = jsonObj.getString("ticketName");
                        commonTicket.ticketType = jsonObj.getInt("ticketType");
                        commonTicket.price = (float)jsonObj.getDouble("price");
                        commonTicket.validType = jsonObj.getInt("validType");
                        commonTicket.validDate = jsonObj.getString("validDate");
                        mTicketAdditional.CommonTicketList.add(commonTicket);
                    }
                }
            }
            // Reached after any successful read, including an unrecognized action, which leaves
            // mTicketAdditional with only its initial values.
            return "OK";
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.d(TAG, "parse json error...");
            
            // Drop the cached response so a broken one is not reused
            mDBAdapter.deleteTableJsonCacheRecord(UTIL.MD5(mRequestUrl));
            // Items added to the lists before the failing element stay in mTicketAdditional, but
            // because null is returned the task reports an error and the delegate never receives
            // them.
            return null;
        }
    }
    
    /**
     * Stores the adapter before execute because doInBackground needs it; AsyncTask allows one
     * execute per instance, so a second start on the same task throws IllegalStateException.
     */
    public synchronized void start(DBAdapter DBAdapter) {
        mDBAdapter = DBAdapter;
        execute();
    }
}
