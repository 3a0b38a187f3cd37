/*
 * Builds Android views for advertising banners of several kinds and starts their loading.
 * getBannerView dispatches on the banner's kind to an HTML WebView built from markup in the
 * banner, a Yandex banner view, a myTarget banner view or a myTarget native ad assembled by hand.
 * SDK-backed views are returned at once, before any ad arrives. Their listeners later call the
 * supplied OnBannerLoad, which in getBannerView makes the banner's view visible and, for native
 * ads, first stores the filled view on the banner. Most failures while building a view are caught
 * and give null instead of an exception.
 */
package ru.melsatix.android.model.utils;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.my.target.ads.MyTargetView;
import com.my.target.nativeads.NativeAd;
import com.my.target.nativeads.banners.NativePromoBanner;
import com.my.target.nativeads.views.IconAdView;
import com.yandex.mobile.ads.banner.AdSize;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;

import org.apache.commons.lang.StringEscapeUtils;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.ActivityShowHelper;
import ru.melsatix.android.model.banner.AdBanner;
import ru.melsatix.android.model.banner.OnBannerLoad;
import ru.melsatix.android.view.content.ads.AdView;

/**
 * Stateless helpers. The only static data is the CSS template below, whose ${zoom} placeholder is
 * filled for each banner in getCmltBannerView.
 */
public class BannerUtils {

    //
    //  css для баннеров
    //
    private static final String css = "<style type=\"text/css\">" +
            ".parent {\n" +
            "    width: 100%;\n" +
            "    position: absolute;\n" +
            "    top: 0;\n" +
            "    left: 0;\n" +
            "    overflow: auto;\n" +
            "    white-space: nowrap;\n" +
            "    text-align: center;\n" +
            "    font-size: 0;\n" +
            "    &:before {\n" +
            "        display: inline-block;\n" +
            "        vertical-align: middle;\n" +
            "        content: '';\n" +
            "    }\n" +
            "}\n" +
            ".block {\n" +
            "    display: inline-block;\n" +
            "    white-space: normal;\n" +
            "    vertical-align: middle;\n" +
            "    text-align: left;\n" +
            "    zoom: ${zoom};" +
            "}" +
            "</style>";

    //
    //  загрузка и отображение баннера yandex
    //
    public static View getYandexBannerView(Context context, String block, final OnBannerLoad action){
        // The view is returned before the ad arrives, so callers get an empty view that fills in
        // once onAdLoaded fires.
        final BannerAdView adView = new BannerAdView(context);
        adView.setBlockId(block);
        adView.setAdSize(AdSize.flexibleSize());
        adView.setVisibility(View.VISIBLE);

        // Отслеживание событий, связанных с загрузкой объявления и взаимодействием с ним:
        adView.setBannerAdEventListener(new BannerAdEventListener() {
            @Override
            public void onAdLoaded() {
                // Hands the loaded view to the caller; it is the same object this method returned.
                action.onLoad(adView);
            }

            @Override
            public void onAdFailedToLoad(AdRequestError adRequestError) {
                try{
                    // INVISIBLE rather than GONE keeps the view's space in the layout; any error
                    // while hiding is ignored.
                    adView.setVisibility(View.INVISIBLE);
                }catch (Exception e){
                }
            }

            @Override
            public void onLeftApplication() {
            }

            @Override
            public void onReturnedToApplication() {

            }
        });

        // Создание объекта класса AdRequest для загрузки рекламного объявления:
        AdRequest adRequest = new AdRequest.Builder().build();

        // Загрузка рекламного объявления:
        try {
            adView.loadAd(adRequest);
            return adView;
        }catch (Exception e){
            // If starting the load throws, the caller gets null instead of the view.
            return null;
        }
    }

    //
    //  загрузка и отображение баннера my.melsatix.ru
    //
    @SuppressWarnings("WeakerAccess")
    public static View getCmltBannerView(Context context, final String block){
        // Renders banner markup locally in a WebView; unlike the SDK banners it has content as
        // soon as it is returned and never calls a load callback.
        WebView adView = new WebView((context));


        // HTML entities in the block are decoded, so &lt;a&gt; becomes <a>, before the markup is
        // embedded.
        final String unescaped = StringEscapeUtils.unescapeHtml(block);
        // The markup sits inside .block, an inline-block centred within the full-width .parent by
        // the rules in css.
        String html = "<html>" + css + "<body><div class=\"parent\"><div class=\"block\">" + unescaped + "</div></div></body></html>";

        // Default scale; it stays 1 on wide content and whenever measuring throws, since the catch
        // below leaves it untouched.
        String zoom = "1";
        try{
            // на больших экранах в альбомной ориентации баннер занимает левую колонку
            int contentWidth = ActivityShowHelper.getContentLeftWidth();
            // The left-column width is used only when it is non-zero and the screen is large or
            // extra-large in landscape; otherwise the whole content width is taken.
            if(contentWidth == 0 || !ActivityShowHelper.isXlargeOrLargeLandscape()){
                contentWidth = ActivityShowHelper.getContentWidth();
            }

            // Converts pixels to density-independent pixels by dividing by the display density.
            float width = contentWidth / context.getResources().getDisplayMetrics().density;

            // Narrower content shrinks the banner: 500 px at density 2.0 is 250 dp, below 280, so
            // zoom is 0.75; 600 px gives 300 dp, within 280..320, so 0.95; anything over 320 dp
            // keeps 1.
            if(width < 280){
                zoom = "0.75";
            }
            else if(width <= 320){
                zoom = "0.95";
            }
        }catch(Exception e){
        }


        // Fills the placeholder in the css template; without this the literal ${zoom} would reach
        // the page as the zoom value.
        html = html.replace("${zoom}", zoom);

        // Loads the assembled page directly from the string as UTF-8 HTML rather than fetching a
        // URL.
        adView.loadDataWithBaseURL("", html, "text/html", "utf-8", "");
        adView.getSettings().setBuiltInZoomControls(true);
        return adView;
    }


    //
    //  получение подходящего баннера
    //
    public static View getBannerView(Context context, final AdBanner banner){
        // Stays null for kinds with no case below and when building throws, so callers must handle
        // a null result.
        View view = null;
        try{
            // Each case passes the banner's block: HTML markup for BANNER, a block id for Yandex
            // and an integer slot in text form for myTarget.
            switch (banner.kind){
                case BANNER:
                    view = BannerUtils.getCmltBannerView(context, banner.block);
                    break;

                case BANNER_YANDEX:
                    view = BannerUtils.getYandexBannerView(context, banner.block, new OnBannerLoad() {
                        @Override
                        public void onLoad(View view) {
                            // Runs once the SDK delivers the ad and reveals the view stored on the
                            // banner.
                            banner.view.setVisibility(View.VISIBLE);
                        }
                    });
                    break;


                case BANNER_MYTARGET:
                    view = BannerUtils.getMyTargetBannerView(context, banner.block, new OnBannerLoad() {
                        @Override
                        public void onLoad(View view) {
                            banner.view.setVisibility(View.VISIBLE);
                        }
                    });
                    break;

                case NATIVE_MYTARGET_CHAT:
                    view = BannerUtils.getMyTargetNativeView(context, banner.block, new OnBannerLoad() {
                        @Override
                        public void onLoad(View view) {
                            // Stores the filled container on the banner before showing it; it is
                            // the same layout getMyTargetNativeView returned.
                            banner.view = view;
                            banner.view.setVisibility(View.VISIBLE);
                        }
                    }, NativeType.CHAT);
                    break;

                case NATIVE_MYTARGET_CUSTOM:
                    view = BannerUtils.getMyTargetNativeView(context, banner.block, new OnBannerLoad() {
                        @Override
                        public void onLoad(View view) {
                            banner.view = view;
                            banner.view.setVisibility(View.VISIBLE);
                        }
                    }, NativeType.CUSTOM);
                    break;

                default:
                    break;
            }
        }catch (Exception e){
        }

        return view;
    }


    //
    //  баннер admob не поддерживается
    //
    public static View getAdMobBannerView(Context context, String block, final OnBannerLoad action){
        // Always returns null, whatever the arguments.
        return null;
    }


    //
    //  тип нативного баннера
    //
    public enum NativeType{
        /**
         * Chooses how a loaded native ad is laid out.
         */
        CHAT,
        CUSTOM;
    }

    //
    //  кастомный нативный баннер mytarget
    //
    private static View getMyTargetNativeView(Context context, String slot, final OnBannerLoad action, final NativeType nativeType){
        // A non-numeric slot makes parseInt throw, and the catch below returns null.
        try{
            final NativeAd ad = new NativeAd(Integer.parseInt(slot), context);

            //
            //  общая вьюха
            //
            final LinearLayout viewLayout = new LinearLayout(context);
            // This empty container is returned at once and filled later inside onLoad, which adds
            // the custom layout to it as a child.
            viewLayout.setOrientation(LinearLayout.VERTICAL);

            //
            //  загрузка баннера
            //
            ad.setListener(new NativeAd.NativeAdListener() {
                @Override
                public void onLoad(NativePromoBanner banner, NativeAd loadedAd) {
                    //
                    //  готовим вьюху
                    //
                    View view = null;

                    //
                    //  ручная вьюха
                    //
                    switch (nativeType){
                        case CUSTOM:
                            // Builds the ad's widgets into viewLayout, the container already
                            // returned to the caller, and gets that container back.
                            view = nativeMtCustomView(ad, context, viewLayout);
                            break;
                    }


                    //
                    //  если успешно подготовили, то палим
                    //

                    if(view != null){
                        // The view is registered with the ad before the caller is told, then
                        // invalidated so it redraws with its new children.
                        ad.registerView(view);
                        action.onLoad(view);
                        view.invalidate();
                    }
                }

                // With no ad the container stays empty and the caller is never called back.
                @Override
                public void onNoAd(String reason, NativeAd ad) {

                }

                @Override
                public void onClick(NativeAd ad) {

                }

                @Override
                public void onShow(NativeAd ad) {

                }

                @Override
                public void onVideoPlay(NativeAd ad) {

                }

                @Override
                public void onVideoPause(NativeAd ad) {

                }

                @Override
                public void onVideoComplete(NativeAd ad) {

                }
            });

            // Loading starts only after the listener is set, so a result always has a handler.
            ad.load();
            return viewLayout;
        }catch (Exception e){
            return null;
        }
    }


    //
    //  баннер mytarget
    //
    private static MyTargetView getMyTargetBannerView(Context context, String slot, final OnBannerLoad action){
        MyTargetView adView = new MyTargetView(context);
        try{
            // The slot must parse as an integer; otherwise the catch nulls the view and null is
            // returned.
            adView.init(Integer.parseInt(slot));
            adView.setListener(new MyTargetView.MyTargetViewListener() {
                @Override
                public void onLoad(MyTargetView myTargetView) {
                    // Passes the loaded banner, which is the same view this method returns.
                    action.onLoad(myTargetView);
                }

                @Override
                public void onNoAd(String reason, MyTargetView myTargetView) {

                }

                @Override
                public void onShow(MyTargetView myTargetView) {

                }

                @Override
                public void onClick(MyTargetView myTargetView) {

                }
            });

            // Load runs after init and the listener are set, so the result reaches the listener
            // above.
            adView.load();
        }catch (Exception e){
            adView = null;
        }
        return adView;
    }











    //
    //  кастомная вьюха myTarget
    //
    private static View nativeMtCustomView(final NativeAd ad, final Context context, ViewGroup parent){
        //
        //  контейнер
        //
        final NativePromoBanner banner = ad.getBanner();
        // Reads the text fields from the loaded banner up front; in this class the method is only
        // called from onLoad, after the banner exists.
        final String title = banner.getTitle() ;
        final String description = banner.getDescription();
        final String disclaimer = banner.getAgeRestrictions();
        final String marker = banner.getAdvertisingLabel();


        // Inner container holding the marker, the inflated layout and the icon in that order; it
        // is added to parent at the end.
        final LinearLayout viewLayout = new LinearLayout(context);
        viewLayout.setOrientation(LinearLayout.VERTICAL);

        final TextView markerView = new TextView(context);
        // The age restriction, when present, comes first with three spaces before the label: "18+"
        // and label "Ad" give "18+   Ad"; with no restriction only the label shows.
        markerView.setText((disclaimer != null ? (disclaimer + "   ") : "") + marker);
        markerView.setTextColor(App.getContext().getResources().getColor(R.color.text_gray));
        markerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, App.getContext().getResources().getInteger(R.integer.text_size_xs));
        markerView.setBackgroundColor(App.getContext().getResources().getColor(R.color.cross_ad_background));
        viewLayout.addView(markerView);


        // With a root given, inflate attaches the layout to viewLayout and returns viewLayout
        // itself, so the lookups below search the whole container.
        final View nativeAdView = View.inflate(App.getContext(), R.layout.view_native_ad_in_list, viewLayout);

        //
        //  тайтл
        //
        ((TextView)nativeAdView.findViewById(R.id.nad_title)).setText(title);

        //
        //  описание
        //
        ((TextView)nativeAdView.findViewById(R.id.nad_description)).setText(description);


        //
        //  картинка
        //
        final IconAdView icon = new IconAdView(context);
        // Gives the icon the nad_image id so it can be found by that id inside the container.
        icon.setId(R.id.nad_image);
        icon.getLayoutParams().width = AdView.ViewAdHelper.getImageWidth(false);
        icon.getLayoutParams().height = AdView.ViewAdHelper.getImageHeight(false);
        viewLayout.addView(icon);

        //
        //  рейтинг или web-кнопка перехода
        //
        if (banner.getNavigationType().equals("store")) {
            //
            //  рейтинг
            //
            final float rating = banner.getRating();
            // Only store ads fill the rating and vote count and make the rating group visible.
            final RatingBar ratingBar = (RatingBar) nativeAdView.findViewById(R.id.nad_rating);
            ratingBar.setRating(rating);


            //
            //  количество оценок
            //
            final int votes = banner.getVotes();
            ((TextView)nativeAdView.findViewById(R.id.nad_votes)).setText(votes + "");

            //
            //  показываем группу рейтинга
            //
            nativeAdView.findViewById(R.id.nad_rating_group).setVisibility(View.VISIBLE);
        }
        else if (banner.getNavigationType().equals("web")) {
            //
            //   домен сайта, куда ведет баннер
            //
            final String domain = banner.getDomain();
            // Web ads show the target domain instead; any other navigation type shows neither
            // rating nor domain.
            final TextView domainView = (TextView) nativeAdView.findViewById(R.id.nad_domain);
            domainView.setText(domain);
            domainView.setVisibility(View.VISIBLE);
        }

        //
        //  добавляем контейнер в parent
        //
        parent.addView(viewLayout);

        // Returns parent, not the inner container, so the load listener receives the outer layout
        // the caller passed in.
        return parent;
    }
}
