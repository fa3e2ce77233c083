/*
 * Connects a JavaScript layer, through the jsmethod_ entry points of a UZModule, to the
 * RongIMClient messaging SDK and the RongCallClient calling SDK. Scripts call init with an app key
 * and connect with a token, then register listeners. Incoming messages and calls go to the context
 * stored by setMsgListener, and call progress goes to the context stored by setcallListener, each
 * as a JSON object with a numeric "type" or "state" code. The video rectangles from setVideoRect
 * and setLocalVideoRect are only stored; they are read when a remote user joins, and the
 * SurfaceViews are inserted into the window then and removed on disconnect or error. An incoming
 * call starts a looping ringtone and vibration, which stopRing ends on accept, hang-up and several
 * call events.
 */
package cc.easyto.apicloud.rongcloud2.videocall;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.alibaba.fastjson.JSON;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import io.rong.calllib.IRongCallListener;
import io.rong.calllib.IRongReceivedCallListener;
import io.rong.calllib.RongCallClient;
import io.rong.calllib.RongCallCommon;
import io.rong.calllib.RongCallSession;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-instance state shared between the script-facing methods and the SDK callbacks: the stored
 * callback contexts, the two layout rectangles, the call's SurfaceViews and the ringing player and
 * vibrator.
 */
public class UZRCVideoCall extends UZModule {
	
	
	// 融云回调
	UZModuleContext mCallback_Msg;
	// 连接回调
	UZModuleContext mCallback_Connect;
	// 通话状态回调
	UZModuleContext mCallback_callListener;
	
	/**
	 * Extra key and value in the close-system-dialogs broadcast that the receiver registered in
	 * awaken checks to detect a Home key press.
	 */
	private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
	private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
	
	
	public UZRCVideoCall(UZWebView webView) {
		super(webView);
	}

    /**
     * Replies with state 1 whether or not the SDK was initialised, so a success reply alone does
     * not show that RongIMClient.init ran.
     */
    public void jsmethod_init(UZModuleContext moduleContext) {
    	String appkey = moduleContext.optString("appkey");
    	System.out.println("appkey:"+appkey);
        // Initialises only in the app's main process or in the process named io.rong.push. If
        // getCurProcessName finds no matching pid it returns null, both equals checks are false,
        // and init is skipped.
        if (mContext.getApplicationInfo().packageName.equals(getCurProcessName(mContext.getApplicationContext())) || "io.rong.push".equals(getCurProcessName(mContext.getApplicationContext()))) {
            RongIMClient.init(this.mContext.getApplication(), appkey);
            System.out.println("init0");
        }
        System.out.println("init1");
        JSONObject ret = new JSONObject();
    	try {
			ret.put("state", 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	moduleContext.success(ret,true);
    }
    
    /**
     * Stores the context and registers two listeners that both report to it, using type 1 for
     * messages, 2 for incoming calls and 3 for permission checks. Three plain-string replies are
     * sent during registration, before any event, so the script must accept non-JSON results on
     * this callback. The listeners read mCallback_Msg when an event fires, so a later call to this
     * method redirects events to the newer context.
     */
    public void jsmethod_setMsgListener(UZModuleContext moduleContext) {
    	mCallback_Msg = moduleContext;
    	moduleContext.success("jsmethod_setMsgListener", false, false);
    	
        RongIMClient.setOnReceiveMessageListener(new RongIMClient.OnReceiveMessageListener() {
            @Override
            public boolean onReceived(Message message, int i) {
    	    	JSONObject ret = new JSONObject();
    	    	try {
    				ret.put("type", 1);
    				ret.put("usrId", message.getSenderUserId());
    				ret.put("msg", JSON.toJSONString(message.getContent()));
                    // Serialises the message content with fastjson, parses it back and reads its
                    // "content" property. For a text message serialised as {"content":"hi",...}
                    // this gives "hi". When the property is absent, getString returns null and
                    // org.json's put with a null value leaves the key out.
                    String textMsg = JSON.parseObject(JSON.toJSONString(message.getContent())).getString("content");
    				ret.put("content", textMsg);
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
    	    	myLog("收到消息： usrId:"+ message.getSenderUserId()+",TargetId:" + message.getTargetId()+",msg:"+ message.getContent());
    	    	mCallback_Msg.success(ret,false);
                return false;
            }
        });
		
		moduleContext.success("setReceivedCallListener", false, false);
		RongCallClient.setReceivedCallListener(new IRongReceivedCallListener() {
			
			@Override
			public void onReceivedCall(RongCallSession callSession) {
				// Brings up the call activity and starts ringing before reporting type 2. The
				// ringing lasts until acceptCall, hangUpCall or a listener event calls stopRing.
				myLog("call is comming !"+callSession.getTargetId());
				startVoIPActivity(mCallback_Msg.getContext(), false);
				onIncomingCallRinging();
    	    	JSONObject ret = new JSONObject();
    	    	try {
    				ret.put("type", 2);
    				ret.put("usrId", callSession.getTargetId());
    				ret.put("mediaType", callSession.getMediaType());
    				ret.put("activeTime", callSession.getActiveTime());
    				ret.put("extra", callSession.getExtra());
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
    	    	mCallback_Msg.success(ret,false);
			}
			
			@Override
			public void onCheckPermission(RongCallSession callSession) {
				myLog("call is comming ! but need onCheckPermission  "+callSession.getTargetId());
    	    	JSONObject ret = new JSONObject();
    	    	try {
    				ret.put("type", 3);
    				ret.put("usrId", callSession.getTargetId());
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
    	    	mCallback_Msg.success(ret,false);
			}
		});
		moduleContext.success("setReceivedCallListener end", false, false);
    }
	
    /**
     * Replies once with a state code: 1 with the user id as msg, 2 for an incorrect token, 3 with
     * the error code, or 4 when called outside the app's main process. In that last case no
     * connection is attempted.
     */
    public void jsmethod_connect(final UZModuleContext moduleContext) {
    	mCallback_Connect = moduleContext;
    	String token = moduleContext.optString("token");
    	System.out.println("jsmethod_connect token:"+token);
        if (this.mContext.getApplicationInfo().packageName.equals(getCurProcessName(mContext.getApplicationContext()))) {
        	System.out.println("start connect rc");
            RongIMClient.connect(token, new RongIMClient.ConnectCallback() {
            	@Override
            	public void onTokenIncorrect() {
					myLog("connect onTokenIncorrect ");
        	    	JSONObject ret = new JSONObject();
        	    	try {
						ret.put("state", 2);
						ret.put("msg", "onTokenIncorrect");
					} catch (JSONException e) {
						e.printStackTrace();
					}
        			moduleContext.success(ret,true);
            	}
            	
            	@Override
            	public void onSuccess(String userid) {
            		myLog("connect Success "+userid);
        	    	JSONObject ret = new JSONObject();
        	    	try {
						ret.put("state", 1);
						ret.put("msg", userid);
					} catch (JSONException e) {
						e.printStackTrace();
					}
        			moduleContext.success(ret,true);
            	}
            	
            	@Override
            	public void onError(RongIMClient.ErrorCode errorCode) {
            		myLog("connect onError "+errorCode);
        	    	JSONObject ret = new JSONObject();
        	    	try {
						ret.put("state", 3);
						ret.put("msg", "onError"+errorCode);
						ret.put("error", errorCode);
					} catch (JSONException e) {
						e.printStackTrace();
					}
        			moduleContext.success(ret,true);
            	}
            });
        }else{
    	    	JSONObject ret = new JSONObject();
    	    	try {
					ret.put("state", 4);
					ret.put("msg", "packageName error "+token);
				} catch (JSONException e) {
					e.printStackTrace();
				}
    			moduleContext.success(ret,true);
        }
    }
    
    /**
     * Maps the SDK connection enum to integers. For example, NETWORK_UNAVAILABLE becomes 5, and
     * any status not listed becomes 0.
     */
    public void jsmethod_getCurConnectionStatus(UZModuleContext moduleContext) {
    	myLog("jsmethod_getCurConnectionStatus RongIMClient.getInstance() : "+RongIMClient.getInstance());
    	RongIMClient.ConnectionStatusListener.ConnectionStatus cStatus = RongIMClient.getInstance().getCurrentConnectionStatus();
    	myLog("ConnectionStatus : "+cStatus);
    	int status = 0;
    	switch (cStatus) {
    	case CONNECTED:
    		status = 1;
    		break;
    	case CONNECTING:
    		status = 2;
    		break;
    	case DISCONNECTED:
    		status = 3;
    		break;
    	case KICKED_OFFLINE_BY_OTHER_CLIENT:
    		status = 4;
    		break;
    	case NETWORK_UNAVAILABLE:
    		status = 5;
    		break;
    	case SERVER_INVALID:
    		status = 6;
    		break;
    	case TOKEN_INCORRECT:
    		status = 7;
    		break;
    	
    	default:
    		status = 0;
    		break;
		}
    	
    	JSONObject ret = new JSONObject();
    	try {
			ret.put("status", status);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	moduleContext.success(ret,true);
    }
    
    /**
     * Always replies status 1 once logout has been called; the SDK's result is not checked.
     */
    public void jsmethod_logout(UZModuleContext moduleContext) {
    	RongIMClient.getInstance().logout();
    	JSONObject ret = new JSONObject();
    	try {
			ret.put("status", 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	moduleContext.success(ret,true);
    }
    
    /**
     * Type 1 selects audio. Any other value, including the default 0 when the key is missing,
     * selects video.
     */
    public void jsmethod_startCall(UZModuleContext moduleContext) {
    	String callId = moduleContext.optString("callId");
    	int type = moduleContext.optInt("type",0);
    	String extra = moduleContext.optString("extra", "");
        RongCallCommon.CallMediaType callMediaType = RongCallCommon.CallMediaType.VIDEO;
        if(type == 1){
        	callMediaType = RongCallCommon.CallMediaType.AUDIO;
        }
        // Places a private call whose target and only participant is callId. The SDK's returned
        // string is only logged, and the reply is always state 1, so the script learns the real
        // progress from the setcallListener events (state 10 onwards).
        List<String> list = new ArrayList<String>();
        list.add(callId);
        String ret = RongCallClient.getInstance().startCall(Conversation.ConversationType.PRIVATE, callId, list,null, callMediaType, extra);
    	myLog("startCall "+callId+",ret="+ ret);
    	JSONObject re = new JSONObject();
    	try {
    		re.put("state", 1);
    		re.put("callId", callId);
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
    	moduleContext.success(re,true);
    }
    
    public void jsmethod_acceptCall(UZModuleContext moduleContext) {
    	String callId = moduleContext.optString("callId");
    	myLog("acceptCall "+callId);
    	// Accepting passes the script-supplied id straight to the SDK. stopRing then silences the
    	// ringtone started by onReceivedCall.
    	RongCallClient.getInstance().acceptCall(callId);
    	stopRing();
    	JSONObject re = new JSONObject();
    	try {
    		re.put("state", 1);
    		re.put("callId", callId);
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
    	moduleContext.success(re,true);
    }
    
    public void jsmethod_hangUpCall(UZModuleContext moduleContext) {
    	String callId = moduleContext.optString("callId");
    	myLog("hangUpCall "+callId);
    	// Hanging up also stops any ringtone still playing. The reply is state 1 whatever the SDK
    	// does with the id.
    	RongCallClient.getInstance().hangUpCall(callId);
    	stopRing();
    	JSONObject re = new JSONObject();
    	try {
    		re.put("state", 1);
    		re.put("callId", callId);
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
    	moduleContext.success(re,true);
    }
    
    /**
     * Remote video rectangle and its placement options. A width or height of 0 means full size;
     * addView overwrites it with MATCH_PARENT.
     */
    private int mX, mY, mW, mH;
    private String fixedOn;
    private boolean fixed;
    
    /**
     * Only stores the values. They take effect the next time a remote user joins, and a view
     * already on screen is not moved. Missing keys read as 0.
     */
    public void jsmethod_setVideoRect(UZModuleContext moduleContext) {
    	mX = moduleContext.optInt("x");
    	mY = moduleContext.optInt("y");
    	mW = moduleContext.optInt("w");
    	mH = moduleContext.optInt("h");
    	fixedOn = moduleContext.optString("fixedOn");
    	fixed = moduleContext.optBoolean("fixed");
        JSONObject re = new JSONObject();
    	try {
    		re.put("state", 1);
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
    	moduleContext.success(re,true);
    }
    
    
    /**
     * Local preview rectangle, handled by addLocalView the same way the remote rectangle is
     * handled by addView.
     */
    private int localX, localY, localW, localH;
    private String localFixedOn;
    private boolean localFixed;
    
    public void jsmethod_setLocalVideoRect(UZModuleContext moduleContext) {
    	localX = moduleContext.optInt("x");
    	localY = moduleContext.optInt("y");
    	localW = moduleContext.optInt("w");
    	localH = moduleContext.optInt("h");
    	localFixedOn = moduleContext.optString("fixedOn");
    	localFixed = moduleContext.optBoolean("fixed");
        JSONObject re = new JSONObject();
    	try {
    		re.put("state", 1);
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
    	moduleContext.success(re,true);
    }
    
    public void jsmethod_setEnableSpeakerphonet(UZModuleContext moduleContext) {
    	boolean enabled = moduleContext.optBoolean("enabled");
        // Passes the flag straight to the SDK and replies state 1 without checking the result.
        RongCallClient.getInstance().setEnableSpeakerphone(enabled);
        JSONObject re = new JSONObject();
    	try {
    		re.put("state", 1);
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
    	moduleContext.success(re,true);
    }
    
    public void jsmethod_switchCamera(UZModuleContext moduleContext) {
        // Replies state 1 right after asking the SDK to switch cameras, without waiting for a
        // result.
        RongCallClient.getInstance().switchCamera();
        JSONObject re = new JSONObject();
    	try {
    		re.put("state", 1);
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
    	moduleContext.success(re,true);
    }
    
    /**
     * Read in onRemoteUserJoined to decide whether the local preview is inserted alongside the
     * remote video.
     */
    private boolean showLocalVideo;
    
    /**
     * Stores the context and gives the SDK a new listener object each time this is called. Events
     * report states 10 to 19 and read mCallback_callListener when they fire.
     */
    public void jsmethod_setcallListener(UZModuleContext moduleContext) {
    	showLocalVideo = moduleContext.optBoolean("showLocalVideo",false);
    	myLog("jsmethod_setcallListener showLocalVideo:"+showLocalVideo);
    	myLog("RongCallClient.getInstance() : "+RongCallClient.getInstance());
    	mCallback_callListener = moduleContext;
    	RongCallClient.getInstance().setVoIPCallListener(new IRongCallListener() {
    		
    		@Override
    		public void onCallOutgoing(RongCallSession callSession, SurfaceView localVideo) {
    			myLog("电话已拨出"+localVideo);
    	    	JSONObject ret = new JSONObject();
    	    	try {
    	    		ret.put("state", 10);
    	    		ret.put("callId", callSession.getTargetId());
    	    		ret.put("msg", "电话已拨出");
    	    	} catch (JSONException e) {
    	    		e.printStackTrace();
    	    	}
    	    	mCallback_callListener.success(ret,false);
    		}
    		
    		@Override
    		public void onCallConnected(RongCallSession callSession, SurfaceView localVideo) {
    			myLog("已建立通话" + localVideo);
    	    	JSONObject ret = new JSONObject();
    	    	RongCallClient.getInstance().setEnableLocalAudio(true);
    	        stopRing();
    	        localVideoView = localVideo;
    	    	try {
    	    		ret.put("state", 11);
    	    		ret.put("callId", callSession.getTargetId());
    	    		ret.put("msg", "已建立通话");
    	    	} catch (JSONException e) {
    	    		e.printStackTrace();
    	    	}
    	    	mCallback_callListener.success(ret,false);
    		}
    		
    		@Override
    		public void onCallDisconnected(RongCallSession callSession, RongCallCommon.CallDisconnectedReason reason) {
    			myLog("通话结束" + reason.name());
            	removeView();
    	        stopRing();
    	    	JSONObject ret = new JSONObject();
    	    	try {
    	    		ret.put("state", 12);
    	    		ret.put("callId", callSession.getTargetId());
    	    		ret.put("msg", "通话结束" + reason.name());
    	    		ret.put("res", reason.getValue());
    	    		ret.put("resStr", reason.name());
    	    	} catch (JSONException e) {
    	    		e.printStackTrace();
    	    	}
    	    	mCallback_callListener.success(ret,false);
    		}
    		
    		@Override
    		public void onRemoteUserRinging(String userId) {
    			// Fires on the calling side while the other party's phone rings; stopRing clears
    			// any ringing left on this device.
    			myLog("被叫端正在振铃" + userId);
    	        stopRing();
    	    	JSONObject ret = new JSONObject();
    	    	try {
    	    		ret.put("state", 13);
    	    		ret.put("callId", userId);
    	    		ret.put("msg", "被叫端正在振铃");
    	    	} catch (JSONException e) {
    	    		e.printStackTrace();
    	    	}
    	    	mCallback_callListener.success(ret,false);
    		}
    		
    		@Override
    		public void onRemoteUserJoined(String userId, RongCallCommon.CallMediaType callMediaType, int index,
    				SurfaceView surfaceView) {
        		myLog("被叫端加入通话"+surfaceView);
            	remoteVideoView = surfaceView;
            	addView();
            	stopRing();
    	        if (showLocalVideo) {
        			addLocalView();
    			}
    	    	JSONObject ret = new JSONObject();
    	    	try {
    	    		ret.put("state", 14);
    	    		ret.put("callId", userId);
    	    		ret.put("mediaType", callMediaType);
    	    		ret.put("msg", "被叫端加入通话");
    	    	} catch (JSONException e) {
    	    		e.printStackTrace();
    	    	}
    	    	mCallback_callListener.success(ret,false);
    		}
    		
    		@Override
    		public void onRemoteUserInvited(String userId, RongCallCommon.CallMediaType mediaType) {
    			myLog("邀请好友加入通话" + userId);
    	        stopRing();
    	    	JSONObject ret = new JSONObject();
    	    	try {
    	    		ret.put("state", 15);
    	    		ret.put("callId", userId);
    	    		ret.put("msg", "邀请好友加入通话");
    	    	} catch (JSONException e) {
    	    		e.printStackTrace();
    	    	}
    	    	mCallback_callListener.success(ret,false);
    		}
    		
    		@Override
    		public void onRemoteUserLeft(String userId, RongCallCommon.CallDisconnectedReason reason) {
    			myLog("通话中的远端参与者离开" + userId);
    			stopRing();
    	    	JSONObject ret = new JSONObject();
    	    	try {
    	    		ret.put("state", 16);
    	    		ret.put("callId", userId);
    	    		ret.put("msg", "通话中的远端参与者离开");
    	    	} catch (JSONException e) {
    	    		e.printStackTrace();
    	    	}
    	    	mCallback_callListener.success(ret,false);
    		}
    		
    		@Override
    		public void onMediaTypeChanged(String userId, RongCallCommon.CallMediaType mediaType, SurfaceView video) {
    			
    			myLog("切换通话类型" + userId);
    	    	JSONObject ret = new JSONObject();
    	    	try {
    	    		ret.put("state", 17);
    	    		ret.put("callId", userId);
    	    		ret.put("msg", "切换通话类型");
    	    	} catch (JSONException e) {
    	    		e.printStackTrace();
    	    	}
    	    	mCallback_callListener.success(ret,false);
    		}
    		

    		
    		// The error event has no session, so callId is reported as an empty string. The views
    		// are removed as on a normal disconnect.
    		@Override
    		public void onError(RongCallCommon.CallErrorCode errorCode) {
    			myLog("通话过程中，发生异常" + errorCode);
            	removeView();
    	        stopRing();
    	    	JSONObject ret = new JSONObject();
    	    	try {
    	    		ret.put("state", 18);
    	    		ret.put("callId", "");
    	    		ret.put("msg", "通话过程中，发生异常");
    	    		ret.put("error", errorCode);
    	    	} catch (JSONException e) {
    	    		e.printStackTrace();
    	    	}
    	    	mCallback_callListener.success(ret,false);
    		}

            @Override
            public void onRemoteCameraDisabled(String userId, boolean disabled) {
    			myLog("远端参与者 camera 状态发生变化" + userId+","+disabled);
    	    	JSONObject ret = new JSONObject();
    	    	try {
    	    		ret.put("state", 19);
    	    		ret.put("callId", userId);
    	    		ret.put("msg", "远端参与者 camera 状态发生变化");
    	    	} catch (JSONException e) {
    	    		e.printStackTrace();
    	    	}
    	    	mCallback_callListener.success(ret,false);
            }


            // The remaining callbacks exist only to satisfy IRongCallListener; their events are
            // not forwarded to the script.
            @Override
            public void onRemoteMicrophoneDisabled(String s, boolean b) {

            }

            @Override
            public void onNetworkReceiveLost(String s, int i) {

            }

            @Override
            public void onNetworkSendLost(int i, int i2) {

            }

            @Override
            public void onFirstRemoteVideoFrame(String s, int i, int i1) {

            }

            @Override
            public void onAudioLevelSend(String s) {

            }

            @Override
            public void onAudioLevelReceive(HashMap<String, String> hashMap) {

            }
    	});
    }
    
    /**
     * Runs on the UI thread because startVoIPActivity ends with awaken, which changes window
     * flags. No reply is sent to the script.
     */
    public void jsmethod_showActivity(UZModuleContext moduleContext) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
              	startVoIPActivity(mContext, false);
            }
        });
    }
    
    /**
     * Sends the task to the background only while the keyguard restricts input. On an unlocked
     * device it does nothing and sends no reply.
     */
    public void jsmethod_hideActivity(UZModuleContext moduleContext) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
              	KeyguardManager keyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
        		boolean locked = keyguardManager.inKeyguardRestrictedInputMode();
        		
		    	if (locked) {
		    		mContext.moveTaskToBack(true);
    				
    			}

            }
        });
    }

    
    
    /**
     * Converts a 0 size to MATCH_PARENT (-1) and stores it back in the field. For example, x=0,
     * y=80, w=0, h=0 fills the width and height with an 80-pixel top margin. The remote view keeps
     * Z-order off top so the local preview can draw above it.
     */
    void addView() {
		if (mW == 0) {
			mW = RelativeLayout.LayoutParams.MATCH_PARENT;
		}
		if (mH == 0) {
			mH = RelativeLayout.LayoutParams.MATCH_PARENT;
		}
		
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(mW, mH);
		rlp.leftMargin = mX;
		rlp.topMargin = mY;
		if (remoteVideoView != null) {
	    	remoteVideoView.setZOrderOnTop(false);
    		insertViewToCurWindow(remoteVideoView, rlp,fixedOn,fixed);
    	}
	}
    
    /**
     * The local view is put on top and marked as a media overlay so that its surface draws above
     * the remote video surface.
     */
    public void addLocalView() {
		if (localW == 0) {
			localW = RelativeLayout.LayoutParams.MATCH_PARENT;
		}
		if (localH == 0) {
			localH = RelativeLayout.LayoutParams.MATCH_PARENT;
		}
		
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(localW, localH);
		rlp.leftMargin = localX;
		rlp.topMargin = localY;
    	if (localVideoView != null) {
        	localVideoView.setZOrderOnTop(true);
	    	localVideoView.setZOrderMediaOverlay(true);
    		insertViewToCurWindow(localVideoView, rlp,localFixedOn,localFixed);
		}
	}
    
    /**
     * Removes whichever views exist from the window. The fields keep their references until the
     * next onCallConnected or onRemoteUserJoined replaces them.
     */
    public void removeView() {
    	if (remoteVideoView != null) {
        	removeViewFromCurWindow(remoteVideoView);
    	}
    	if (localVideoView != null) {
			removeViewFromCurWindow(localVideoView);
		}
	}
    
    
    /**
     * 得到当前进程的名字,不一定是唯一的
     * @return 当前进程名
     */
    public static String getCurProcessName(Context context) {
        // Finds this process by pid among the running app processes and returns its name, or null
        // when no entry matches.
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return null;
    }
    
    /**
     * Writes to standard output with a ">>>:" prefix so the module's lines stand out in the log.
     */
    void myLog(String log) {
		System.out.println(">>>:"+log);
	}
    
    /**
     * Builds an intent limited to this package with a checkPermissions extra, and uses
     * FLAG_ACTIVITY_NEW_TASK so a non-activity context can start it. Every caller in this file
     * passes false. The device is then woken through awaken.
     */
    private void startVoIPActivity(Context context, boolean startForCheckPermissions) {
        Intent intent = new Intent();
        if (startForCheckPermissions) {
            intent.putExtra("checkPermissions", true);
        } else {
            intent.putExtra("checkPermissions", false);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage(context.getPackageName());
        context.startActivity(intent);
        awaken();
    }
    
    /**
     * The player and vibrator are non-null only while ringing; stopRing releases them and sets
     * them back to null.
     */
    private MediaPlayer mMediaPlayer;
    private Vibrator mVibrator;
    private SurfaceView localVideoView;
    private SurfaceView remoteVideoView;
    
    public void onIncomingCallRinging() {

        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

        // Stops any earlier ringing first, so a second incoming call does not leave the previous
        // player running.
        stopRing();
        mMediaPlayer = new MediaPlayer();

        try {
            mVibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);

            // Pattern {500, 1000} with repeat index 0 waits 500 ms, vibrates for 1000 ms and
            // repeats from the start until cancel.
            long[] pattern = {500, 1000};
            mVibrator.vibrate(pattern, 0);

            // Vibration is already running, so if loading the ringtone throws IOException, only
            // the sound is missing. Vibration continues until stopRing.
            mMediaPlayer.setDataSource(getContext(), uri);
            mMediaPlayer.setLooping(true);
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Stops, resets and releases the player in that order, then cancels the vibration. A repeated
     * call finds both fields null and does nothing.
     */
    public void stopRing() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        if (mVibrator != null) {
            mVibrator.cancel();
            mVibrator = null;
        }
    }
    private ViewFlipper mContentView;
    public void setContentView(View view) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        mContentView.addView(view,lp);
    }
    
    
    /**
     * Created and registered on the first awaken call, then reused.
     */
    private BroadcastReceiver mHomeKeyReceiver;

    /**
     * Sets window flags so the activity shows over the lock screen, turns the screen on and keeps
     * it on.
     */
    protected void awaken() {
        getContext().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getContext().getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getContext().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = pm.isScreenOn();
        // When the screen is off, the wake lock with ACQUIRE_CAUSES_WAKEUP turns it on as it is
        // acquired. Releasing it at once returns the screen to its normal timeout.
        if (!isScreenOn) {
        PowerManager.WakeLock wl = pm.newWakeLock(
                PowerManager.ACQUIRE_CAUSES_WAKEUP |
                        PowerManager.SCREEN_DIM_WAKE_LOCK, "bright");
        wl.acquire();
        wl.release();
        }
        
        // 按下 Home 键时关闭当前页面
        if (mHomeKeyReceiver != null) {
            return;
        }
        // Later awaken calls return at the check above, so each module instance creates at most
        // one receiver.
        mHomeKeyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                
                // Only the "homekey" reason finishes the current activity. Other reasons for
                // closing system dialogs are ignored.
                if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                    String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                    if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
                    	if (getContext().getCurrentActivity() != null) {
                    		getContext().getCurrentActivity().finish();
						}
                    }
                }
            }
        };
        // A failed registration is only printed. mHomeKeyReceiver stays set, so later awaken calls
        // do not try to register it again.
        try {
        	getContext().registerReceiver(mHomeKeyReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		} catch (Exception e) {
			e.printStackTrace();
		}
        
    }
}
