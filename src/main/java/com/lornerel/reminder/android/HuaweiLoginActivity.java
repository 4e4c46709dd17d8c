/*
 * Screen that runs Huawei account authorization and passes the returned authorization code to
 * Cloud.huawei for exchange. onCreate exits unless privacy was accepted and no session exists,
 * loads the AGConnect configuration from assets and starts the sign-in intent; onActivityResult
 * checks the code and starts the exchange. The active flag, cleared by finish and onDestroy, is
 * shared with Cloud.huawei, so an answer arriving after the screen closes revokes the new session
 * instead of storing it. waiting lets only one sign-in result be handled.
 */
package com.lornerel.reminder.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.agconnect.AGConnectInstance;
import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.agconnect.config.LazyInputStream;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.support.account.AccountAuthManager;
import com.huawei.hms.support.account.request.AccountAuthParamsHelper;
import com.huawei.hms.support.account.result.AuthAccount;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public final class HuaweiLoginActivity extends Activity {
static final int SIGN_IN=940;
final AtomicBoolean active=new AtomicBoolean(true);
TextView status;
boolean waiting;
boolean exchanging;
@Override public void onCreate(Bundle state){
super.onCreate(state);LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);
int pad=(int)(24*getResources().getDisplayMetrics().density);root.setPadding(pad,pad*2,pad,pad);
status=new TextView(this);status.setTextSize(18);root.addView(status);Button cancel=new Button(this);cancel.setText("取消，返回清单");
// The result stays canceled unless the exchange succeeds and sets RESULT_OK.
cancel.setOnClickListener(view->finish());root.addView(cancel);setContentView(root);setResult(RESULT_CANCELED);
if(!getIntent().getBooleanExtra("privacyAccepted",false)||Repository.get(this).session()!=null){finish();return;}
// A recreated screen has lost its pending sign-in, so it reports the interruption instead of
// starting again.
if(state!=null){fail("登录已中断，请返回后重新点击华为帐号登录");return;}
status.setText("正在打开华为帐号授权…");
try{AGConnectServicesConfig
  .fromContext(this).overlayWith(new LazyInputStream(this){@Override public InputStream get(Context context){
 // The configuration is read lazily from the bundled asset; a read failure becomes an unchecked
 // exception caught by the outer handler.
 try{return context.getAssets().open("agconnect-services.json");}
 catch(IOException exception){throw new IllegalStateException("登录配置无法读取",exception);}}} );
 AGConnectInstance.initialize(getApplicationContext());
  waiting=true;startActivityForResult(AccountAuthManager.getService(this,new AccountAuthParamsHelper().setId().setAuthorizationCode().createParams()).getSignInIntent(),SIGN_IN);}
catch(Exception exception){waiting=false;fail("无法打开华为帐号服务，请检查或更新 HMS Core 后重试");}
}
@Override protected void onActivityResult(int request,int result,Intent data){
super.onActivityResult(request,result,data);
// Ignores other requests, a second result, and results arriving after the screen closed.
if(request!=SIGN_IN||!waiting||!active.get())return;
waiting=false;
if(data==null){fail("已取消华为帐号登录，可返回后重试或离线使用");return;}
try{Task<AuthAccount> task=AccountAuthManager.parseAuthResultFromIntent(data);
 if(!task.isSuccessful()||task.getResult()==null){fail("华为授权未完成，请确认已安装或更新 HMS Core，再返回重试；也可继续离线使用");return;}
 String code=task.getResult().getAuthorizationCode();
 // Codes from 1 to 4096 characters are accepted.
 if(code==null||code.isEmpty()||code.length()>4096){fail("华为未返回有效授权，请返回后重新登录");return;}
exchanging=true;status.setText("正在验证华为帐号并读取云端清单…");
 Cloud.huawei(this,code,active,error->{exchanging=false;if(!active.get())return;if(error!=null)fail(error);else{setResult(RESULT_OK);finish();}});
}catch(Exception exception){fail("华为登录未完成，请返回后重新尝试");}
}
void fail(String message){status.setText(message);}
/**
 * Clearing active first makes a pending exchange revoke its session rather than store it.
 */
@Override public void finish(){active.set(false);super.finish();}
@Override protected void onDestroy(){active.set(false);super.onDestroy();}
}
