/*
 * Opens the app's SQLite database through ORMLite, passing a precompiled table config resource,
 * and builds or migrates its schema. onCreate drops every known table, legacy names included, and
 * then creates the tables for ten entity classes. onUpgrade takes one of three paths: a full
 * rebuild for versions outside 16..58, a rebuild for 16..46 that keeps notepad entries, and for
 * 47..57 a run of cumulative steps. In those steps each ALTER falls back to dropping and
 * recreating its table. onDowngrade goes through the rebuild path. The DAO getters create each DAO
 * on first use and cache it in this instance.
 */
package ru.melsatix.android.model.ormlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import ru.melsatix.R;
import ru.melsatix.android.model.AppCookie;
import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.Rubric;
import ru.melsatix.android.model.SavedFilter;
import ru.melsatix.android.model.User;
import ru.melsatix.android.model.ads.Ad;
import ru.melsatix.android.model.ads.AdImage;
import ru.melsatix.android.model.notepad.NotepadLifeState;
import ru.melsatix.android.model.notepad.NotepadTransaction;
import ru.melsatix.android.model.notepad.UserNotepad;
import ru.melsatix.android.model.utils.AdsFilter;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	/**
	 * Name of the SQLite file; changing it makes the app open a new, empty database.
	 */
	public static final String DATABASE_NAME = "cmltAds.db";

	/**
	 * Android compares this with the stored version to decide whether onUpgrade runs. onUpgrade
	 * tests the literal 58, so the two values change together.
	 */
	private static final int DATABASE_VERSION = 58;

    /**
     * Each DAO field stays null until its getter first runs and then holds the cached DAO.
     */
    private Dao<AdImage, Long> adImagesDao;
    private Dao<Ad, String> adsDao;
	private Dao<AppCookie, Integer> cookiesDao;
    private Dao<AdsFilter, Long> filtersDao;
	private Dao<SavedFilter, Long> savedFiltersDao;
	private Dao<User, Long> usersDao;
	private Dao<NotepadLifeState, Long> notepadLifeStatesDao;
	private Dao<NotepadTransaction, Long> notepadTransactionDao;
	private Dao<UserNotepad, Integer> userNotepadsDao;

	public DatabaseHelper(Context context) {
		// R.raw.ormlite_config is the file DatabaseConfigUtil writes. ORMLite reads table
		// definitions from it rather than scanning the entity annotations at runtime.
		super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
            // drop obsolete and current db tables before recreating them
            db.execSQL("DROP TABLE IF EXISTS notepad_tag");
            db.execSQL("DROP TABLE IF EXISTS notepad_ad_tag");
            db.execSQL("DROP TABLE IF EXISTS error_reports");
            db.execSQL("DROP TABLE IF EXISTS settings");
            db.execSQL("DROP TABLE IF EXISTS rubrics");

            db.execSQL("DROP TABLE IF EXISTS notepaded_ads");
            db.execSQL("DROP TABLE IF EXISTS notepad_ads");
            db.execSQL("DROP TABLE IF EXISTS ads");
            db.execSQL("DROP TABLE IF EXISTS saved_ads");
            db.execSQL("DROP TABLE IF EXISTS ads_images");
            db.execSQL("DROP TABLE IF EXISTS saved_filters");
            db.execSQL("DROP TABLE IF EXISTS ads_filter");
            db.execSQL("DROP TABLE IF EXISTS ads_filters");
            db.execSQL("DROP TABLE IF EXISTS cookies");
            db.execSQL("DROP TABLE IF EXISTS users");
            db.execSQL("DROP TABLE IF EXISTS notepad_life_state");
            db.execSQL("DROP TABLE IF EXISTS user_notepads");
            db.execSQL("DROP TABLE IF EXISTS saved_operations");
            db.execSQL("DROP TABLE IF EXISTS notepad_transaction");

			// TableUtils.createTable issues a plain CREATE TABLE, so it fails if the table already
			// exists. The drops above are what let this method run again from onUpgrade on an
			// existing file.
			TableUtils.createTable(connectionSource, Rubric.class);
			TableUtils.createTable(connectionSource, Ad.class);
            TableUtils.createTable(connectionSource, AdImage.class);
            TableUtils.createTable(connectionSource, SavedFilter.class);
            TableUtils.createTable(connectionSource, AdsFilter.class);
			TableUtils.createTable(connectionSource, AppCookie.class);
			TableUtils.createTable(connectionSource, User.class);
			TableUtils.createTable(connectionSource, NotepadLifeState.class);
			TableUtils.createTable(connectionSource, NotepadTransaction.class);
			TableUtils.createTable(connectionSource, UserNotepad.class);
		} catch (SQLException e) {
			// The first failing create skips the rest. The exception goes to Report and is not
			// rethrown, so the caller sees no error.
			Report.sendExceptionReport(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			// An oldVersion below 16 has no migration steps and gets a full rebuild that discards
			// all stored data. For example, 0 from onDowngrade goes straight to onCreate.
			if (oldVersion < 16 || oldVersion > 58) {
				onCreate(db, connectionSource);
				return;
			}

			// Versions 16 to 46 are rebuilt from scratch, keeping only which ads were in the
			// notepad. The method returns at the end of this block, so none of the later steps
			// run.
			if (oldVersion <= 46) {
                db.execSQL("DROP TABLE IF EXISTS notepad_tag");
                db.execSQL("DROP TABLE IF EXISTS notepad_ad_tag");
                db.execSQL("DROP TABLE IF EXISTS error_reports");
                db.execSQL("DROP TABLE IF EXISTS settings");
                db.execSQL("DROP TABLE IF EXISTS rubrics");

				db.execSQL("DROP TABLE IF EXISTS ads_images");
				db.execSQL("DROP TABLE IF EXISTS saved_filters");
				db.execSQL("DROP TABLE IF EXISTS ads_filter");
				db.execSQL("DROP TABLE IF EXISTS ads_filters");
				db.execSQL("DROP TABLE IF EXISTS cookies");
				db.execSQL("DROP TABLE IF EXISTS users");
                db.execSQL("DROP TABLE IF EXISTS notepad_life_state");
                db.execSQL("DROP TABLE IF EXISTS user_notepads");
                db.execSQL("DROP TABLE IF EXISTS saved_operations");
                db.execSQL("DROP TABLE IF EXISTS notepad_transaction");

                // notepad_transaction has to exist before the copies below. The legacy ad tables
                // are dropped only after the copies, because the copies read from them.
                TableUtils.createTable(connectionSource, NotepadTransaction.class);

                // carry notepaded ads over from whichever legacy ads table exists
                try {
                    // Any of the four legacy tables may be missing, or may lack the notepaded
                    // column, in a given old schema. Each copy therefore sits in its own try and a
                    // failure skips only that table. Every copied row becomes an add action with
                    // time 1000 and the ad's server id as firstParameter. An ad found in two
                    // tables yields two rows.
                    db.execSQL("INSERT INTO notepad_transaction(firstParameter, actionType, secondParameter, time) SELECT ad.server_ad_id, \"add\", NULL, 1000 FROM notepad_ads ad where ad.notepaded = true");
                } catch (Throwable ignored) {
                }
                try {
                    db.execSQL("INSERT INTO notepad_transaction(firstParameter, actionType, secondParameter, time) SELECT ad.server_ad_id, \"add\", NULL, 1000 FROM notepaded_ads ad where ad.notepaded = true");
                } catch (Throwable ignored) {
                }
                try {
                    db.execSQL("INSERT INTO notepad_transaction(firstParameter, actionType, secondParameter, time) SELECT ad.server_ad_id, \"add\", NULL, 1000 FROM ads ad where ad.notepaded = true");
                } catch (Throwable ignored) {
                }
                try {
                    db.execSQL("INSERT INTO notepad_transaction(firstParameter, actionType, secondParameter, time) SELECT ad.server_ad_id, \"add\", NULL, 1000 FROM saved_ads ad where ad.notepaded = true");
                } catch (Throwable ignored) {
                }

                // These are dropped here and not with the first group, because the copies above
                // still needed them.
                db.execSQL("DROP TABLE IF EXISTS notepaded_ads");
                db.execSQL("DROP TABLE IF EXISTS notepad_ads");
                db.execSQL("DROP TABLE IF EXISTS ads");
                db.execSQL("DROP TABLE IF EXISTS saved_ads");

                // NotepadTransaction is left out here because it was created before the copy and
                // now holds the migrated rows.
                TableUtils.createTable(connectionSource, Rubric.class);
                TableUtils.createTable(connectionSource, Ad.class);
                TableUtils.createTable(connectionSource, AdImage.class);
                TableUtils.createTable(connectionSource, SavedFilter.class);
                TableUtils.createTable(connectionSource, AdsFilter.class);
                TableUtils.createTable(connectionSource, AppCookie.class);
                TableUtils.createTable(connectionSource, User.class);
                TableUtils.createTable(connectionSource, NotepadLifeState.class);
                TableUtils.createTable(connectionSource, UserNotepad.class);
                return;
			}

			// From here the ifs are not chained with else, so a database runs every later block
			// too. For example, version 50 runs the blocks for 50 and below, 51, 52 and so on up
			// to 57. Only exactly 47 gets these saved_ads columns.
			if (oldVersion == 47) {
				try {
					// ALTER fails if a column already exists or the table is absent. Columns added
					// before the failing statement stay, but the fallback drops saved_ads anyway
					// and recreates it from Ad, losing any saved ads.
					db.execSQL("ALTER TABLE saved_ads ADD latitude REAL;");
					db.execSQL("ALTER TABLE saved_ads ADD longitude REAL;");
					db.execSQL("ALTER TABLE saved_ads ADD approx INTEGER;");
					db.execSQL("ALTER TABLE saved_ads ADD zoom REAL;");
					db.execSQL("ALTER TABLE saved_ads ADD address TEXT;");
				} catch (Throwable ignored) {
                    db.execSQL("DROP TABLE IF EXISTS saved_ads");
                    TableUtils.createTable(connectionSource, Ad.class);
                }

				// The users table is recreated unconditionally for 47, so stored users are
				// discarded.
				db.execSQL("DROP TABLE IF EXISTS users");
				TableUtils.createTable(connectionSource, User.class);
			}

			if (oldVersion <= 50) {
				try {
					// The fallback fires when either column can't be added, and it rebuilds users
					// empty.
					db.execSQL("ALTER TABLE users ADD serverId INTEGER;");
					db.execSQL("ALTER TABLE users ADD serverCode TEXT;");
				} catch (Throwable ignored) {
                    db.execSQL("DROP TABLE IF EXISTS users");
                    TableUtils.createTable(connectionSource, User.class);
                }
			}

			if (oldVersion <= 51) {
				try {
					db.execSQL("ALTER TABLE saved_ads ADD paid REAL;");
					db.execSQL("ALTER TABLE saved_ads ADD styleTags TEXT;");
					db.execSQL("ALTER TABLE saved_ads ADD styleMarkers TEXT;");
					db.execSQL("ALTER TABLE saved_ads ADD oldPrice TEXT;");
					db.execSQL("ALTER TABLE saved_ads ADD imagesCountText TEXT;");
				} catch (Throwable ignored) {
                    db.execSQL("DROP TABLE IF EXISTS saved_ads");
                    TableUtils.createTable(connectionSource, Ad.class);
                }
			}

            // Every version up to 52 rebuilds users, so for 47 to 50 the table is recreated more
            // than once. Errors here are ignored, and the method moves on to the next block.
            if (oldVersion <= 52) {
                try {
                    db.execSQL("DROP TABLE IF EXISTS users");
                    TableUtils.createTable(connectionSource, User.class);
                } catch (Throwable ignored) {
                }
            }

            if (oldVersion <= 53) {
                try {
                    db.execSQL("ALTER TABLE saved_ads ADD landMark TEXT;");
                } catch (Throwable ignored) {
                    db.execSQL("DROP TABLE IF EXISTS saved_ads");
                    TableUtils.createTable(connectionSource, Ad.class);
                }
            }

            if (oldVersion <= 54) {
                try {
                    db.execSQL("ALTER TABLE saved_ads ADD bgColor TEXT;");
                } catch (Throwable ignored) {
                    db.execSQL("DROP TABLE IF EXISTS saved_ads");
                    TableUtils.createTable(connectionSource, Ad.class);
                }
            }

            if (oldVersion <= 55) {
                try {
                    db.execSQL("ALTER TABLE saved_ads ADD redirectLink TEXT;");
                } catch (Throwable ignored) {
                    db.execSQL("DROP TABLE IF EXISTS saved_ads");
                    TableUtils.createTable(connectionSource, Ad.class);
                }
            }

            if (oldVersion <= 56) {
                try {
                    db.execSQL("ALTER TABLE ads_images ADD extRef TEXT;");
                } catch (Throwable ignored) {
                    db.execSQL("DROP TABLE IF EXISTS ads_images");
                    TableUtils.createTable(connectionSource, AdImage.class);
                }
            }

            if (oldVersion <= 57) {
                try {
                    db.execSQL("ALTER TABLE saved_ads ADD lastPublishMsec BIGINT;");
                    // Converts the text column lastPublish into epoch milliseconds. substr takes
                    // characters 1-2 as the day, 4-5 as the month, 7-10 as the year, 12-13 as the
                    // hour and 15-16 as the minute, and rebuilds them as YYYY-MM-DD HH:MM:00. The
                    // '-3 hours' modifier reads the stored time as three hours ahead of UTC, so
                    // 14:30 becomes 11:30 UTC. strftime('%s') gives seconds, and the * 1000 turns
                    // them into milliseconds. Rows with a null lastPublish keep a null
                    // lastPublishMsec.
                    db.execSQL("update saved_ads set lastPublishMsec = strftime('%s', substr(lastPublish,7,4) || '-' || substr(lastPublish, 4,2) || '-' || substr(lastPublish, 1,2) || ' ' || substr(lastPublish, 12,2) || ':' || substr(lastPublish, 15,2) || ':00', '-3 hours') * 1000 where lastPublish is not null;");
                } catch (Throwable ignored) {
                    db.execSQL("DROP TABLE IF EXISTS saved_ads");
                    TableUtils.createTable(connectionSource, Ad.class);
                }

                try {
                    // This is a separate try, so a failure in the saved_ads step above does not
                    // stop _multiple from being added to ads_filters.
                    db.execSQL("ALTER TABLE ads_filters ADD _multiple INTEGER;");
                } catch (Throwable ignored) {
                    db.execSQL("DROP TABLE IF EXISTS ads_filters");
                    TableUtils.createTable(connectionSource, AdsFilter.class);
                }
            }
		} catch (SQLException e) {
			// An SQLException from a fallback's drop or recreate ends the migration at that block,
			// and the later blocks don't run. It is reported and not rethrown, and the database is
			// still marked with the new version.
			Report.sendExceptionReport(e);
		}
	}

	/**
	 * Reached when the installed database is newer than 58. The three-argument onUpgrade of the
	 * ORMLite helper supplies a ConnectionSource and lands in the override above, which deletes
	 * all data.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// version 0 forces the full recreation path
		onUpgrade(db, 0, newVersion);
	}

    /**
     * getDao is called only while the field is null. If it throws, the field stays null and the
     * next call tries again. Otherwise every later call returns the same cached DAO.
     */
    public Dao<Ad, String> getAdsDao() throws SQLException {
        if (adsDao == null) {
            adsDao = getDao(Ad.class);
        }
        return adsDao;
    }

	public Dao<AppCookie, Integer> getCookiesDao() throws SQLException {
		if (cookiesDao == null) {
			cookiesDao = getDao(AppCookie.class);
		}
		return cookiesDao;
	}

    public Dao<AdImage, Long> getAdImagesDao() throws SQLException {
        if (adImagesDao == null) {
            adImagesDao = getDao(AdImage.class);
        }
        return adImagesDao;
    }

	public Dao<User, Long> getUserDao() throws SQLException {
		if (usersDao == null) {
			usersDao = getDao(User.class);
		}
		return usersDao;
	}

	public Dao<SavedFilter, Long> getSavedFiltersDao() throws SQLException {
		if (savedFiltersDao == null) {
			savedFiltersDao = getDao(SavedFilter.class);
		}
		return savedFiltersDao;
	}

    public Dao<AdsFilter, Long> getFiltersDao() throws SQLException {
        if (filtersDao == null) {
            filtersDao = getDao(AdsFilter.class);
        }
        return filtersDao;
    }

    public Dao<NotepadLifeState, Long> getNotepadLifeStatesDao() throws SQLException {
        if (notepadLifeStatesDao == null) {
            notepadLifeStatesDao = getDao(NotepadLifeState.class);
        }
        return notepadLifeStatesDao;
    }

    public Dao<NotepadTransaction, Long> getNotepadTransactionDao() throws SQLException {
        if (notepadTransactionDao == null) {
            notepadTransactionDao = getDao(NotepadTransaction.class);
        }
        return notepadTransactionDao;
    }

    /**
     * Follows the same lazy pattern. The Integer key type has to match UserNotepad's id field,
     * just as cookies use Integer and ads use String while the rest use Long.
     */
    public Dao<UserNotepad, Integer> getUserNotepadsDao() throws SQLException {
        if (userNotepadsDao == null) {
            userNotepadsDao = getDao(UserNotepad.class);
        }
        return userNotepadsDao;
    }
}
