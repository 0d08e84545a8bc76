/*
 * Binds MainActivity's view fields in the ButterKnife style. The constructor looks up the web
 * view, stamp layout, offline layout and ring view by id in the given root and assigns them,
 * failing if any is missing or of the wrong type. unbind sets all four fields back to null.
 */
package co.kr.tordeno.a111coffee;

import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mimerex.stamp.MimeRexStampRelativeLayout;

public class MainActivity_ViewBinding<T extends MainActivity> implements Unbinder {
  protected T target;

  public MainActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.webView = Utils.findRequiredViewAsType(source, R.id.webView, "field 'webView'", WaldWebView.class);
    target.mimeRexStampRelativeLayout = Utils.findRequiredViewAsType(source, R.id.activity_stamp, "field 'mimeRexStampRelativeLayout'", MimeRexStampRelativeLayout.class);
    target.notOnlineLayout = Utils.findRequiredViewAsType(source, R.id.notOnlineLayout, "field 'notOnlineLayout'", RelativeLayout.class);
    target.drawCircleView = Utils.findRequiredViewAsType(source, R.id.drawCircleView, "field 'drawCircleView'", DrawCircleView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.webView = null;
    target.mimeRexStampRelativeLayout = null;
    target.notOnlineLayout = null;
    target.drawCircleView = null;

    // Clearing target is what makes any later unbind call fail the check above.
    this.target = null;
  }
}
