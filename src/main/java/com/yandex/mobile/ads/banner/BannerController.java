/*
 * Manages one banner slot. It keeps the container hidden, transparent and free of scroll bars
 * until an ad is ready, and builds a new e web view from each response's HTML. When the loaded
 * view's size passes isSizeCompatible, it makes the container visible, reports impressions, and
 * attaches the view in a posted task. The first draw of each new view removes all older children,
 * so only the newest ad stays. Lifecycle calls release the loader, the views and the mediation
 * adapters, and user events go to the shared BannerEventDispatcher.
 */
package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.yandex.mobile.ads.common.VideoController;
import com.yandex.mobile.ads.impl.acj;
import com.yandex.mobile.ads.impl.acs;
import com.yandex.mobile.ads.impl.act;
import com.yandex.mobile.ads.impl.acw;
import com.yandex.mobile.ads.impl.adn;
import com.yandex.mobile.ads.impl.aiq;
import com.yandex.mobile.ads.impl.ak;
import com.yandex.mobile.ads.impl.ez;
import com.yandex.mobile.ads.impl.gl;
import com.yandex.mobile.ads.impl.gq;
import com.yandex.mobile.ads.impl.s;
import com.yandex.mobile.ads.impl.u;
import com.yandex.mobile.ads.impl.y;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BannerController extends BannerAdBase {
    /**
     * Passed to the dispatcher as its ad request in the constructor, and given every response in
     * a(s).
     */
    private adn adTracker;
    /**
     * Lags behind currentAdapter: f() releases it once a newer adapter replaces it, and e()
     * releases both.
     */
    private com.yandex.mobile.ads.mediation.banner.b previousAdapter;
    private com.yandex.mobile.ads.mediation.banner.b currentAdapter;
    private final VideoController videoController;
    private g container;
    private aiq mediationFactory;
    private final BannerEventDispatcher eventDispatcher;
    private acs adLoader;
    private final gq videoData;
    /**
     * Registered through gl.a on every web view added to the container. On each pre-draw it calls
     * E(), then 50 ms later removes every container child except the last one added. Returning
     * true lets the draw go ahead.
     */
    final ViewTreeObserver.OnPreDrawListener preDrawListener =
            new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public final boolean onPreDraw() {
                    BannerController.this.E();
                    BannerController.this.a.postDelayed(
                            new Runnable() {
                                public final void run() {
                                    BannerController.this.clearViews(false);
                                }
                            },
                            50L);
                    return true;
                }
            };

    /**
     * The video controller and the loader built in a(String, s, ak) share videoData, so the
     * controller works on the same data the loader fills.
     */
    public BannerController(
            Context context,
            g bannerContainerView,
            BannerEventDispatcher eventDispatcher,
            ez nativeAdLoadManager) {
        super(context, new c(bannerContainerView), u.BANNER,
              nativeAdLoadManager);
        this.eventDispatcher = eventDispatcher;
        bannerContainerView.setHorizontalScrollBarEnabled(false);
        bannerContainerView.setVerticalScrollBarEnabled(false);
        bannerContainerView.setVisibility(View.GONE);
        bannerContainerView.setBackgroundColor(Color.TRANSPARENT);
        this.container = bannerContainerView;
        videoData = new gq();
        videoController = new VideoController(videoData);
        mediationFactory = new aiq();
        adTracker = new adn();
        eventDispatcher.setAdRequest(adTracker);
    }

    public final g getContainer() {
        return container;
    }

    /**
     * Removes all children when all is true, or all but the last otherwise. For example, with 3
     * children and all false, children 0 and 1 go and child 2 stays. y children are collected
     * before removal so g() can be called on each once it is detached. Nothing happens when the
     * container is null or empty, or when it has one child and all is false.
     */
    private void clearViews(boolean all) {
        g bannerContainer = container;
        if (bannerContainer != null && bannerContainer.getChildCount() > 0) {
            int numChildren = bannerContainer.getChildCount() - (all ? 0 : 1);
            if (numChildren > 0) {
                List<y> adViews = new ArrayList<>(numChildren);
                for (int i = 0; i < numChildren; i++) {
                    View view = bannerContainer.getChildAt(i);
                    if (view instanceof y) {
                        adViews.add((y)view);
                    }
                }
                bannerContainer.removeViews(0, numChildren);
                for (int i = 0; i < adViews.size(); i++) {
                    adViews.get(i).g();
                }
                adViews.clear();
            }
        }
    }

    /**
     * A null view is ignored, and any other view is cast to e. If the container is gone or the
     * size check fails, nothing is shown and no impression is reported. Otherwise impressions are
     * reported at once, while attaching the view waits for the posted task.
     */
    @Override
    public final void a(WebView webView, Map<String, String> impressionEventsData) {
        if (null != webView) {
            final e adWebView = (e)webView;

            final g bannerContainer = getContainer();
            if (bannerContainer != null && isSizeCompatible(adWebView.c())) {
                bannerContainer.setVisibility(View.VISIBLE);
                a.post(
                        new Runnable() {
                            @Override
                            public final void run() {
                                g bannerContainer = getContainer();
                                // The container is read again because d() may have cleared it
                                // before this task ran. A view that is already attached is
                                // skipped, so a repeated call does not add it twice.
                                if (bannerContainer != null
                                        && bannerContainer.indexOfChild(adWebView) == -1) {
                                    ak adSize = adWebView.c();
                                    RelativeLayout.LayoutParams layoutParams = acj.d.a(b, adSize);
                                    ak adWebViewSize = adWebView.c();
                                    // For a size that is not FIXED, the web view's colour d is
                                    // used as the container background. If d is set now, only the
                                    // colour is applied. If not, a task after 200 ms applies d
                                    // when present and makes the view visible either way. FIXED
                                    // sizes make the view visible at once.
                                    if (adWebViewSize != null
                                            && adWebViewSize.c() != ak.a.FIXED) {
                                        if (adWebView.d != null) {
                                            bannerContainer.setBackgroundColor(adWebView.d);
                                        } else {
                                            a.postDelayed(
                                                    new Runnable() {
                                                        @Override
                                                        public final void run() {
                                                            if (adWebView.d != null) {
                                                                bannerContainer.setBackgroundColor(adWebView.d);
                                                            }
                                                            adWebView.setVisibility(View.VISIBLE);
                                                        }
                                                    },
                                                    200L);
                                        }
                                    } else {
                                        adWebView.setVisibility(View.VISIBLE);
                                    }

                                    // The listener is attached after addView, so this view's first
                                    // draw is what removes the ads shown before it.
                                    bannerContainer.addView(adWebView, layoutParams);
                                    gl.a(adWebView, preDrawListener);
                                }
                            }
                        });
                a(impressionEventsData);
            }
        }
    }

    /**
     * Returns false when adSize or d.b() is null. Otherwise the answer comes from a(ak, ak).
     */
    private boolean isSizeCompatible(ak adSize) {
        if (adSize != null) {
            ak windowSize = d.b();
            if (windowSize != null) {
                return a(adSize, windowSize);
            }
        }
        return false;
    }

    /**
     * Checks the child with id 2 through gl.b. Returns false once d() has cleared the container.
     */
    @Override
    protected final boolean b() {
        g bannerContainer = container;
        return (bannerContainer != null) && gl.b(bannerContainer.findViewById(2));
    }

    @Override
    protected final boolean a(int visibility) {
        g bannerContainer = container;
        return (bannerContainer != null) &&
               gl.b(bannerContainer.findViewById(2), visibility);
    }

    /**
     * Returns false when there is no current response or it has no size. Otherwise the response's
     * size must pass isSizeCompatible.
     */
    final boolean hasValidAd() {
        s<String> adResponse = x();
        ak adSize = adResponse != null ? adResponse.e() : null;
        return (adSize != null) && isSizeCompatible(adSize);
    }

    /**
     * Each response gets its own e view. act decides from the HTML whether to force the refresh
     * URL, and acw picks a loader with that flag. The loader is kept so that d() can stop it.
     */
    @Override
    protected final void a(String htmlContent, s<String> adResponse, ak adSize) {
        e nativeAdWebView = new e(b, adResponse, adSize);
        boolean forceRefreshURL = new act().a(htmlContent);
        adLoader = acw.a().a(forceRefreshURL).a(nativeAdWebView, this, videoData, D());
        adLoader.a(htmlContent);
    }

    /**
     * Steps run in this order: base cleanup, clearing the client listener so queued callbacks find
     * nothing, stopping the loader, then removing every child, hiding the container and dropping
     * it. Later calls find a null container and skip the view work.
     */
    @Override
    public final void d() {
        super.d();
        eventDispatcher.setEventListener(null);
        acs adLoader = this.adLoader;
        if (adLoader != null) {
            adLoader.b();
        }
        this.adLoader = null;
        g localContainer = container;
        if (localContainer != null) {
            clearViews(true);
            localContainer.setVisibility(View.GONE);
            gl.a(localContainer);
            container = null;
        }
    }

    /**
     * Both adapters are released before base cleanup. When they are the same object,
     * releaseAdapters releases it only once.
     */
    @Override
    public final void e() {
        releaseAdapters(b, previousAdapter, currentAdapter);
        super.e();
    }

    /**
     * Accepts only sizes whose width b(b) and height a(b) are both zero or more. For example,
     * width 320 with height -1 is rejected.
     */
    @Override
    protected final boolean a(ak adSize) {
        int width = adSize.b(b);
        int height = adSize.a(b);
        return width >= 0 && height >= 0;
    }

    /**
     * Releases the previous adapter only when a newer one has replaced it, then moves the current
     * adapter into the previous slot.
     */
    @Override
    public final void f() {
        super.f();
        if (previousAdapter != currentAdapter) {
            releaseAdapters(b, previousAdapter);
            previousAdapter = currentAdapter;
        }
    }

    /**
     * The HashSet removes duplicates, so an adapter passed twice gets a(context) only once. Null
     * entries are skipped.
     */
    private static void releaseAdapters(
            Context context,
            com.yandex.mobile.ads.mediation.banner.b... adapters) {
        Set<com.yandex.mobile.ads.mediation.banner.b> adaptersSet =
                new HashSet<>(Arrays.asList(adapters));
        for (com.yandex.mobile.ads.mediation.banner.b adapter : adaptersSet) {
            if (adapter != null) {
                adapter.a(context);
            }
        }
    }

    /**
     * The tracker records the response, then the mediation factory picks an adapter for it, built
     * with this controller. That adapter becomes current and is called with a(b, adResponse),
     * while the old one stays until f() or e().
     */
    @Override
    public final void a(final s<String> adResponse) {
        super.a(adResponse);
        adTracker.a(adResponse);
        currentAdapter = mediationFactory.a(adResponse).a(BannerController.this);
        currentAdapter.a(b, adResponse);
    }

    @Override
    public final void a(com.yandex.mobile.ads.common.a adEvent) {
        eventDispatcher.notifyAdAction(adEvent);
    }

    public final VideoController getVideoController() {
        return videoController;
    }

    /**
     * Registers the dispatcher with the base class on every call, then stores the client listener
     * inside it.
     */
    public final void setEventListener(BannerAdEventListener eventListener) {
        super.a(eventDispatcher);
        eventDispatcher.setEventListener(eventListener);
    }

    /**
     * Delivery happens later on the main thread through the dispatcher.
     */
    @Override
    public final void h() {
        eventDispatcher.notifyLeftApplication();
    }

    @Override
    public final void i() {
        eventDispatcher.notifyReturnedToApplication();
    }
}
