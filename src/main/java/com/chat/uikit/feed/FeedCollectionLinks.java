/*
 * Turns https URLs in collected feed text into clickable spans. A tapped URL that FeedMediaPolicy
 * allows is previewed in-app through FeedMediaSaver, either as a video player or as an image
 * viewer that holds a preview lease. Any other URL is passed through FeedSharePayload.safeUrl and
 * opened in an external app. close() cancels downloads, dismisses the viewer and releases the
 * lease it holds.
 */
package com.chat.uikit.feed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chat.base.endpoint.EndpointManager;
import com.chat.base.endpoint.entity.PlayVideoMenu;
import com.chat.base.utils.MediaPreviewFiles;
import com.chat.base.utils.WKToastUtils;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.interfaces.SimpleCallback;
import com.lxj.xpopup.util.SmartGlideImageLoader;

import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FeedCollectionLinks {
    private static final Pattern URL=Pattern.compile("https://[^\\s<>\"']+");
    private final Activity activity;
    private final FeedMediaSaver media;
    private BasePopupView imagePreview;
    private String imagePreviewLease;
    public FeedCollectionLinks(Activity activity){this.activity=activity;this.media=new FeedMediaSaver(activity);}
    public void bind(TextView view,String content){
        SpannableString text=new SpannableString(content);Matcher matcher=URL.matcher(content);
        while(matcher.find()){
            String url=matcher.group();int end=matcher.end();
            // Trailing punctuation is trimmed from both the URL and the span; for example, a match
            // ending in a full-width stop loses that one character, and end shrinks by one.
            while(!url.isEmpty()&&"。，；!?)）".indexOf(url.charAt(url.length()-1))>=0){url=url.substring(0,url.length()-1);end--;}
            if(url.isEmpty())continue;
            // Copied into a final local so the anonymous span can capture it.
            String target=url;
            text.setSpan(new ClickableSpan(){@Override public void onClick(View widget){open(target);}},matcher.start(),end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // LinkMovementMethod is what lets the spans receive taps.
        view.setText(text);view.setTextIsSelectable(true);view.setMovementMethod(LinkMovementMethod.getInstance());
    }
    private void open(String url){
        if(activity.isFinishing()||activity.isDestroyed())return;
        if(FeedMediaPolicy.allowed(url)){media.preview(url,(file,video,leaseId)->{
            if(video){PlayVideoMenu menu=new PlayVideoMenu(activity,null,"收藏快讯",file.getAbsolutePath(),"");menu.socialMedia=true;menu.previewLeaseId=leaseId;EndpointManager.getInstance().invoke("play_video",menu);}
            else{
                // Claiming the lease keeps the preview file alive while the viewer is open; if the
                // claim fails, the exception stops the viewer from being shown.
                if(MediaPreviewFiles.claim(leaseId)==null)throw new IllegalStateException("preview lease unavailable");
                imagePreviewLease=leaseId;
                // Dismissal always releases this lease, but clears the field only if no newer
                // preview has replaced it.
                imagePreview=new XPopup.Builder(activity).setPopupCallback(new SimpleCallback(){@Override public void onDismiss(BasePopupView popupView){MediaPreviewFiles.release(leaseId);if(leaseId.equals(imagePreviewLease))imagePreviewLease=null;}}).asImageViewer(new ImageView(activity),0,Collections.singletonList(file.getAbsolutePath()),(popup,position)->{},new SmartGlideImageLoader());
                imagePreview.show();
            }
        });return;}
        String safe=FeedSharePayload.safeUrl(url);
        // An empty result from safeUrl means the link cannot be opened outside the app.
        if(safe.isEmpty()){WKToastUtils.getInstance().showToastFail("链接含临时授权或不可打开，请在快讯查看原文");return;}
            try{activity.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(safe)));}
            catch(ActivityNotFoundException e){WKToastUtils.getInstance().showToastFail("没有可打开原文的应用");}
    }
    public void close(){media.cancelQuietly();if(imagePreview!=null)imagePreview.dismiss();MediaPreviewFiles.release(imagePreviewLease);imagePreviewLease=null;}
}
