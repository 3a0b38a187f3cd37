/*
 * Removes and stores ads and their images in the app's ORMLite tables, reached through App's DAOs.
 * Deletions by condition clear images first, through a subquery on the matching ads' server ids,
 * then the ads themselves; list and single-ad deletions remove the ads and then each ad's own
 * images. Saving an ad replaces any stored ad with the same first id and any stored images sharing
 * a preview or full-size URL. Database errors are reported through Report rather than thrown.
 */
package ru.melsatix.android.model.utils;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.melsatix.android.controller.App;
import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.Settings;
import ru.melsatix.android.model.ads.Ad;
import ru.melsatix.android.model.ads.AdImage;

//
//  хранилище
//
public final class DatabaseUtils {

    //
    //  Конструктор. Вызывать нельзя
    //
    private DatabaseUtils() {}



    //
    //  удаляет не сохраненные объявдения из базы данных если они прошли срок хранения
    //
    public static void deleteOldSavedAds() {
        try {
            // The cutoff is now minus the save period, in milliseconds; an ad qualifies only when
            // it is not in the notepad and each of date, addToNotepadDate and changeInNotepadDate
            // is null or older than the cutoff.
            long tsMillis = Calendar.getInstance().getTime().getTime();
            final Where<Ad, String> adsEntity = App.getAdsDao().queryBuilder().where();
            adsEntity.and(adsEntity.eq("notepaded", false),
                    adsEntity.and(adsEntity.or(adsEntity.isNull("date"),
                            adsEntity.lt("date", tsMillis - Settings.getAdHistorySavePeriod())),
                            adsEntity.or(adsEntity.isNull("addToNotepadDate"),
                                    adsEntity.lt("addToNotepadDate", tsMillis - Settings.getAdHistorySavePeriod())),
                            adsEntity.or(adsEntity.isNull("changeInNotepadDate"),
                                    adsEntity.lt("changeInNotepadDate", tsMillis - Settings.getAdHistorySavePeriod()))));
            // Passes the condition to the Where overload, which removes the matching images before
            // the ads.
            DatabaseUtils.deleteAdsFromDatabase(adsEntity);
        } catch (Throwable e) {
            Report.sendExceptionReport(e);
        }
    }

    //
    //  удаляет переданные объявления из базы данных
    //
    public static void deleteAdsFromDatabase(List<Ad> ads) {
        try {
            // Ads are deleted first and each ad's images follow; a failure on one ad's images is
            // reported without stopping the rest.
            App.getAdsDao().delete(ads);
            //удаляем их изображения
            for (Ad ad : ads) {
                try{
                    App.getAdImagesDao().delete(ad == null ? null : ad.getImages());
                }catch (SQLException e){
                    Report.sendExceptionReport(e);
                }
            }
        } catch (Throwable e) {
            Report.sendExceptionReport(e);
        }
    }

    //
    //  удаляет объявления из базы данных по условиям
    //
    public static void deleteAdsFromDatabase(Where<Ad, String> where){
        try {
            // Selects only server_ad_id so this builder can serve as the IN subquery that matches
            // images by ad_id.
            QueryBuilder<Ad, String> adsEntity = App.getAdsDao().queryBuilder();
            adsEntity.setWhere(where);
            adsEntity.selectColumns("server_ad_id");

            //удаляем все изображения
            final DeleteBuilder<AdImage, Long> deleteImages = App.getAdImagesDao().deleteBuilder();
            deleteImages.where().in("ad_id", adsEntity);

            //удаляем объявления
            final DeleteBuilder<Ad, String> deleteAds = App.getAdsDao().deleteBuilder();
            deleteAds.setWhere(where);


            //удаляем
            deleteImages.delete();
            deleteAds.delete();
        } catch (Throwable e) {
            Report.sendExceptionReport(e);
        }
    }



    //
    //  удаляет объявление из базы данных по id
    //
    private static void deleteAdFromDatabase(String adId){
        if(StringUtils.isEmpty(adId)){
            return;
        }

        try {
            //находим объявление
            final Ad ad = App.getAdsDao().queryForFirst(App.getAdsDao().queryBuilder().where().eq("server_ad_id", adId).prepare());

            //удаляем его из базы
            App.getAdsDao().delete(ad);

            //удаляем все его изображения
            App.getAdImagesDao().delete(ad == null ? null : ad.getImages());
        } catch (Throwable e) {
            Report.sendExceptionReport(e);
        }
    }

    //
    //  добавление объявления в базу данных
    //
    public static void addNewAdToDatabase(Ad ad) {
        if (ad == null) {
            return;
        }

        // The images are copied into a plain list before the old record is removed, then set back
        // on the ad, so create and the loop below work from this copy.
        List<AdImage> images = new ArrayList<>(ad.getImages());
        try {
            // Saving replaces: any stored ad whose server id equals firstId is removed with its
            // images first.
            deleteAdFromDatabase(ad.firstId);
            ad.setImages(images);
            App.getAdsDao().create(ad);
            for (AdImage image : ad.getImages()) {
                try {
                    //удаляем прежние записи этой картинки
                    List<AdImage> toDel = App.getAdImagesDao().queryBuilder().where().eq("previewUrl", image.previewUrl).or().eq("bigFileUrl", image.bigFileUrl).query();
                    // Stored images sharing this image's preview URL or full-size URL are removed
                    // first, so saving the same picture twice keeps one row.
                    App.getAdImagesDao().delete(toDel);

                    //добавляем в базу картинку
                    App.getAdImagesDao().create(image);
                } catch (SQLException e) {
                    // A failure on one image is reported and the next image is still tried.
                    Report.sendExceptionReport(e);
                }
            }
        } catch (Throwable e) {
            Report.sendExceptionReport(e);
        }
    }

    //
    //  удаление открытых объявлений, не добавленных в блокнот и не скрытых
    //
    public static void deleteLastOpenAdsFromDatabase() {
        try {
            final Where<Ad, String> adsEntity = App.getAdsDao().queryBuilder().where();
            adsEntity.and(adsEntity.eq("notepaded", false),
                    adsEntity.eq("hidden", false));
            // Removes every ad that is neither in the notepad nor hidden, with its images,
            // regardless of age.
            deleteAdsFromDatabase(adsEntity);
        } catch (SQLException e) {
            Report.sendExceptionReport(e);
        }
    }


}
