/*
 * Opens the SQLite database panda.db through ORMLite, creates every entity table listed in TABLES
 * on first open, and on a version change drops them all and builds them again. The getters hand
 * out DAOs for each entity through ORMLite's getDao, turning its checked SQLException into a
 * RuntimeException so callers need no try block. The static sectionId is shared state that
 * PlaceGroupDaoImpl.getGroups reads to limit groups to one section.
 */
package com.pelretec.panda.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class PandaDbHelper extends OrmLiteSqliteOpenHelper {
    private static final String TAG = "PandaDbHelper";
    private static final String DATABASE_NAME = "panda.db";
    /**
     * Raising this number makes onUpgrade run on the next open, which wipes all stored content.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * Creation and dropping both walk this array in order; an entity not listed here gets no
     * table.
     */
    private static final Class<?>[] TABLES = {
            TTSection.class, TTModule.class, TTInstagramModule.class, TTCategory.class,
            PlaceGroup.class, PlaceGroupParentLink.class, Icon.class, Place.class, PlaceGroupLink.class,
            Image.class, PlaceImage.class, PlaceGroupImage.class, Route.class, Link.class, ImageCredit.class,
            NewsPost.class, NewsPostImage.class, InstagramImage.class,
            TTGameQuestion.class, TTGameAnswer.class, TTGameResultType.class
    };

    /**
     * The server id (TTSection.id) of the section the screens show.
     */
    public static int sectionId;

    public PandaDbHelper(Context context) {
        // Passing null as the cursor factory keeps SQLite's default cursors.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // The first failing table ends the loop; rethrowing as RuntimeException is needed
            // because this override cannot declare SQLException.
            for (Class<?> table : TABLES) {
                TableUtils.createTable(connectionSource, table);
            }
        } catch (SQLException e) {
            Log.e(TAG, "Could not create the tables", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * The content is synchronized again, so an upgrade starts from empty tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            for (Class<?> table : TABLES) {
                // The true flag makes dropTable ignore errors, so a table that does not exist yet
                // does not stop the upgrade.
                TableUtils.dropTable(connectionSource, table, true);
            }
        } catch (SQLException e) {
            Log.e(TAG, "Could not drop the tables", e);
            throw new RuntimeException(e);
        }
        // Rebuilding reuses onCreate, so the schema after an upgrade matches that of a fresh
        // install.
        onCreate(database, connectionSource);
    }

    // getDao without the checked exception; callers use the getters outside try/catch
    private <D extends Dao<T, ?>, T> D dao(Class<T> dataClass) {
        try {
            // D is inferred from each getter's return type, so getImageDao receives an
            // ImageDaoImpl here because Image names that class as its daoClass.
            return getDao(dataClass);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public Dao<TTSection, Integer> getSectionDao() {
        return dao(TTSection.class);
    }

    public Dao<TTModule, Integer> getModuleDao() {
        return dao(TTModule.class);
    }

    public Dao<TTInstagramModule, Integer> getInstagramModuleDao() {
        return dao(TTInstagramModule.class);
    }

    public Dao<TTCategory, Integer> getCategoryDao() {
        return dao(TTCategory.class);
    }

    public PlaceGroupDaoImpl getPlaceGroupDao() {
        return dao(PlaceGroup.class);
    }

    public Dao<PlaceGroupParentLink, Integer> getPlaceGroupParentLinkDao() {
        return dao(PlaceGroupParentLink.class);
    }

    public Dao<Icon, Integer> getIconDao() {
        return dao(Icon.class);
    }

    public PlaceDaoImpl getPlaceDao() {
        return dao(Place.class);
    }

    public Dao<PlaceGroupLink, Integer> getPlaceGroupLinkDao() {
        return dao(PlaceGroupLink.class);
    }

    public ImageDaoImpl getImageDao() {
        return dao(Image.class);
    }

    public PlaceImageDaoImpl getPlaceImageDao() {
        return dao(PlaceImage.class);
    }

    public PlaceGroupImageDaoImpl getGroupedGroupImageDao() {
        return dao(PlaceGroupImage.class);
    }

    public Dao<Route, Integer> getRouteDao() {
        return dao(Route.class);
    }

    public Dao<Link, Integer> getLinkDao() {
        return dao(Link.class);
    }

    public Dao<ImageCredit, Integer> getImageCreditDao() {
        return dao(ImageCredit.class);
    }

    public Dao<NewsPost, Integer> getNewsPostDao() {
        return dao(NewsPost.class);
    }

    public Dao<NewsPostImage, Integer> getNewsPostImageDao() {
        return dao(NewsPostImage.class);
    }

    public InstagramImageDaoImpl getInstagramImageDao() {
        return dao(InstagramImage.class);
    }

    public Dao<TTGameQuestion, Integer> getGameQuestionDao() {
        return dao(TTGameQuestion.class);
    }

    public Dao<TTGameAnswer, Integer> getGameAnswerDao() {
        return dao(TTGameAnswer.class);
    }

    public Dao<TTGameResultType, Integer> getGameResultTypeDao() {
        return dao(TTGameResultType.class);
    }
}
