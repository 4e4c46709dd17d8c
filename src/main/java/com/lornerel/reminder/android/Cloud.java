/*
 * Sends JSON POST requests over HTTPS to the sync server for password login or registration,
 * Huawei sign-in, logout and state sync, running all network work on one shared single-thread
 * executor and handing answers to callers on the main thread. request insists on HTTPS, refuses
 * redirects, bounds request and response sizes and turns non-2xx replies into ApiError with
 * addresses removed by safe. After a session is activated or dropped, alarms are stopped, cleared
 * and rescheduled. sync merges the server's state with local edits made during the round trip, and
 * the static status string carries the latest outcome for the UI.
 */
package com.lornerel.reminder.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class Cloud {
private static final String ORIGIN = "https://203.0.113.10";
/**
 * One thread, so requests run one at a time in the order they are queued; a revoke queued from
 * inside a task runs after that task ends.
 */
static final ExecutorService NETWORK = Executors.newSingleThreadExecutor();
/**
 * Keeps syncs from overlapping; a sync started while another runs returns at once without calling
 * its handler.
 */
private static final AtomicBoolean syncing = new AtomicBoolean();
static volatile String status = "本机模式 · 登录后同步";
public interface Result { void done(String error); }
static class ApiError extends IOException { final int code; ApiError(int code,String message){super(message);this.code=code;} }
// Hides server addresses from messages shown to the user.
static String safe(String text){
String value=text==null?"操作失败，请重试":text;
value=value.replaceAll("https?://[^\\s]+","同步服务").replaceAll("\\b(?:\\d{1,3}\\.){3}\\d{1,3}(?::\\d+)?\\b","同步服务");
return value;
}
static JSONObject post(String path,JSONObject body,String token) throws Exception {
// The system property "reminder.origin" points the app at another server; the fixed one is the default.
return request(System.getProperty("reminder.origin",ORIGIN),path,body,token);
}
static JSONObject request(String origin,String path,JSONObject body,String token) throws Exception {
URL endpoint=new URL(origin+path);
if(!endpoint.getProtocol().equals("https")) throw new IOException("仅支持安全连接");
HttpsURLConnection connection=(HttpsURLConnection)endpoint.openConnection();
// Redirects are not followed, and any 3xx answer is rejected below, so the body and bearer token
// only reach the given origin.
connection.setInstanceFollowRedirects(false);
connection.setConnectTimeout(15000); connection.setReadTimeout(25000); connection.setRequestMethod("POST");
connection.setRequestProperty("Content-Type","application/json; charset=utf-8");
connection.setRequestProperty("X-Quantity-Version","1");
// An empty token marks an unauthenticated call such as login, register or the Huawei exchange;
// token must not be null.
if(!token.isEmpty()) connection.setRequestProperty("Authorization","Bearer "+token);
connection.setDoOutput(true);
byte[] encoded=body.toString().getBytes(StandardCharsets.UTF_8);
// The size is checked before anything is written, because fixed-length streaming needs the exact
// byte count; the limit is 8*1024*1024 = 8,388,608 bytes.
if(encoded.length>8*1024*1024) throw new IOException("同步数据超过上限，本机修改保留，请先导出备份");
connection.setFixedLengthStreamingMode(encoded.length);
try {
try(OutputStream output=connection.getOutputStream()){ output.write(encoded); }
int code=connection.getResponseCode();
if(code>=300 && code<400) throw new IOException("同步服务地址校验失败");
// Error replies carry their body on the error stream; either body is read with a 24 MiB bound and
// parsed as JSON.
InputStream stream=code>=400?connection.getErrorStream():connection.getInputStream();
JSONObject result=Engine.parse(new String(Repository.read(stream,24*1024*1024),StandardCharsets.UTF_8));
// The server's "detail" text becomes the message, and the status code is kept so sync can tell an
// expired login (401) apart.
if(code<200||code>=300) throw new ApiError(code,safe(result.optString("detail","请求失败，请重试")));
return result;
} finally { connection.disconnect(); }
}
static void respond(Result handler,String error){
// A null handler is allowed; posting to the main looper makes every callback run on the UI thread.
if(handler==null)return;new Handler(Looper.getMainLooper()).post(()->handler.done(error));
}
public static void huawei(Context context,String authorizationCode,AtomicBoolean active,Result handler){
Context app=context.getApplicationContext();Repository repository=Repository.get(app);
NETWORK.execute(()->{
try{
JSONObject credential=post("/v1/auth/huawei/android",Engine.obj("code",authorizationCode,"device","Android"),"");
new Handler(Looper.getMainLooper()).post(()->{
// The session is stored on the main thread, and only if the screen still wants it and no other
// login created a session in the meantime.
if(active.get()&&repository.session()==null){
// If storing fails, the new server session is revoked so it does not stay open unused.
try{repository.activate(credential);}catch(Exception exception){revoke(credential);handler.done("无法安全保存登录，请返回后重试");return;}
Alarms.stop(app);Alarms.clear(app);Alarms.reschedule(app);status="已登录，准备同步";handler.done(null);return;
}
// The login is no longer wanted or another session exists: drop the new remote session and answer
// the screen, which ignores the answer once it has closed.
revoke(credential);handler.done("已有帐号登录，请返回清单");
});
}catch(ApiError exception){respond(handler,exception.getMessage());}
catch(Exception exception){respond(handler,"登录验证暂未完成，请检查网络后重新授权；本机任务保留");}
});
}
static void revoke(JSONObject credential){
// Fire-and-forget: any failure is ignored, leaving the remote session to expire.
NETWORK.execute(()->{try{post("/v1/auth/logout",new JSONObject(),credential.optString("token"));}catch(Exception ignored){}});
}
public static void login(Context context,String username,String password,String registrationCode,boolean first,Result handler){
Repository repository=Repository.get(context);
NETWORK.execute(()->{
String error="登录失败，请检查网络及输入后重试；也可以离线使用";
try{
JSONObject response=post(first?"/v1/auth/register":"/v1/auth/login",Engine.obj("username",username.trim(),"password",password,"registrationCode",registrationCode.trim(),"device","Android"),"");
// Unlike the Huawei path, the session is stored here on the network thread, without checking for
// an existing session.
repository.activate(response);Alarms.stop(context);Alarms.clear(context);Alarms.reschedule(context);status="已登录，准备同步";error=null;
}catch(ApiError exception){error=exception.getMessage();}catch(Exception ignored){}
respond(handler,error);
});
}
public static void logout(Context context,Result handler){
Repository repository=Repository.get(context);JSONObject credential=repository.session();
// Local sign-out happens at once, before the network call, so the error reported later only
// concerns revoking the remote session.
repository.logoutLocal();Alarms.stop(context);Alarms.clear(context);Alarms.reschedule(context);status="本机模式 · 登录后同步";
NETWORK.execute(()->{String error=null; if(credential!=null)try{post("/v1/auth/logout",new JSONObject(),credential.optString("token"));}catch(Exception ignored){error="本机已退出；远端会话暂未撤销，将自动到期";} respond(handler,error);});
}
public static void sync(Context context,Result handler){
Repository repository=Repository.get(context);JSONObject credential=repository.session();
if(credential==null){respond(handler,null);return;}
if(!syncing.compareAndSet(false,true))return;
// Both snapshots are copied so later local edits cannot change the payload; basis is the last
// state agreed with the server and is sent as the common base.
String space=Repository.accountSpace(credential.optString("userId")); JSONObject documents;
try{documents=repository.load(space);}catch(Exception exception){syncing.set(false);respond(handler,safe(exception.getMessage()));return;}
JSONObject state=Engine.copy(documents.optJSONObject("state")),basis=Engine.copy(documents.optJSONObject("basis"));
NETWORK.execute(()->{
JSONObject response=null;String error=null;
try{
response=post("/v3/sync",Engine.obj("base",basis,"state",state),credential.optString("token"));
JSONObject merged=response.optJSONObject("state");Engine.validate(merged);
synchronized(repository){
// Reloaded under the lock because the user may have edited during the request; merge takes what
// was sent, the current local state and the server's merged state.
JSONObject latest=repository.load(space);JSONObject fresh=Engine.merge(state,latest.optJSONObject("state"),merged);
// The server's merged state becomes the new basis for the next sync.
Engine.ensure(fresh,System.currentTimeMillis());Engine.put(latest,"state",fresh);Engine.put(latest,"basis",Engine.copy(merged));repository.save(space,latest);
}
// Alarms and status are only refreshed if this account's space is still the active one, since the
// user may have logged out while the request ran.
if(repository.space().equals(space)){Alarms.reschedule(context);Alarms.reconcileNotification(context);status=response.optJSONArray("conflicts").length()>0?"同步完成 · 冲突已保留云端值":"同步成功 · "+Engine.date(System.currentTimeMillis()).format(DateTimeFormatter.ofPattern("HH:mm"));}
}catch(ApiError exception){status=error=exception.code==401?"登录已过期，请退出后重新登录；本机修改保留":exception.getMessage();}
catch(Exception exception){status=error="同步暂未完成，本机修改已保留，请稍后重试";}
finally{syncing.set(false);respond(handler,error);}
});
}
}
