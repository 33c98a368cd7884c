/*
 * Starts a new voice recording into a uniquely named .spx file in the voice folder. It first stops
 * any recording or playback held in IxbetroHelper's shared fields. Without RECORD_AUDIO
 * permission, it instead sends RecorderSend2Server with an empty payload and shows a toast.
 */
package com.ixbetro.shell.listener.impl;

import android.Manifest;
import android.widget.Toast;

import com.ixbetro.shell.IxbetroCom;
import com.ixbetro.shell.IxbetroHelper;
import com.ixbetro.shell.listener.IToCallListener;
import com.ixbetro.shell.listener.ToCallGame;
import com.ixbetro.shell.utils.PermissionUtil;
import com.ixbetro.shell.utils.UploadUtil;
import com.gauss.recorder.SpeexRecorder;
import com.mofang.api.MofangAPI;

import java.util.UUID;

public class RecorderStartListener implements IToCallListener {

	
	/**
	 * A random UUID gives each call a new file name of the form voicePath plus uuid plus ".spx".
	 */
	private String getFilePath(){
		UUID uuid = UUID.randomUUID();
		return UploadUtil.voicePath()+uuid+".spx";
	}

	@Override
	public String toCall(String arg) {
		
		//判断权限
		if(!PermissionUtil.checkPermission(IxbetroHelper.getActivity(),Manifest.permission.RECORD_AUDIO)){
			IxbetroCom.callGameFunction(ToCallGame.RecorderSend2Server, "");
			MofangAPI.getCommonDelegate().showToast("请开启录音权限", Toast.LENGTH_SHORT);
			return "";
		}
		
		// The previous recorder is stopped and cleared before the shared field is replaced, so
		// only the newest recorder is referenced.
		if(IxbetroHelper.recorderInstance != null){
			// 关闭录音
			IxbetroHelper.recorderInstance.setRecording(false,true);
			IxbetroHelper.recorderInstance = null;
		}
		
		if(IxbetroHelper.speexPlayer != null){
			// 关闭播放
			IxbetroHelper.speexPlayer.stop();
			IxbetroHelper.speexPlayer = null;
		}
		
		String fielPath = getFilePath();
		IxbetroHelper.recorderInstance = new SpeexRecorder(fielPath);
		IxbetroHelper.recorderInstance.setRecording(true,false);
		Thread thread = new Thread(IxbetroHelper.recorderInstance);
		thread.start();
		return "";
	}

	
	
}
