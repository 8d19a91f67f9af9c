package com.pelretec.panda;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.pelretec.panda.blockSettings.PandaBlockSettings;
import com.pelretec.panda.blockSettings.PandaMoreBlockSettings;
import com.pelretec.panda.blockSettings.PandaPlacesBlockSettings;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's configuration, read once from the asset panda_configuration.json: the server
 * addresses, the start screens, the tabs (modules) with their block settings and the features.
 */
public class PandaConfiguration {
    private static final String TAG = "PandaConfiguration";
    private static final String ASSET = "panda_configuration.json";

    // Colours may be given as "#rrggbb" wherever the configuration holds an int.
    private static final Gson GSON = new GsonBuilder().registerTypeAdapter(int.class,
            (JsonDeserializer<Integer>) (json, type, context) -> json.getAsString().startsWith("#")
                    ? Color.parseColor(json.getAsString()) : json.getAsInt()).create();

    private static PandaConfiguration sInstance;

    public enum PandaSharingFeatures {
        @SerializedName("group") PandaSharingFeatureGroup,
        @SerializedName("place") PandaSharingFeaturePlace
    }

    /** The share message format per content type, with {name}, {URL} and {appName}. */
    public static class SharingConfiguration {
        private List<PandaSharingFeatures> features = new ArrayList<PandaSharingFeatures>();
        private Map<String, String> formats = new HashMap<String, String>();

        public String formatFor(SharingUtility.ShareableContentType type) {
            String format = formats.get(type.name());
            return format != null ? format : "{name} {URL}";
        }
    }

    private static class Module {
        String className;
        String moduleId;
        String title;
        String icon;
        JsonObject blockSettings;
    }

    /** Looks up the block settings of a module by its id. */
    public class ModuleConfiguration {
        private final Map<String, PandaBlockSettings> settings = new HashMap<String, PandaBlockSettings>();

        public PandaBlockSettings blockSettingsForModuleId(String moduleId) {
            if (moduleId == null) {
                return null;
            }
            if (!settings.containsKey(moduleId)) {
                settings.put(moduleId, parseBlockSettings(moduleId));
            }
            return settings.get(moduleId);
        }

        /**
         * The type follows the module's fragment. Without settings the More and grouped places
         * tabs get empty ones, as they read them unchecked; the others get null.
         */
        private PandaBlockSettings parseBlockSettings(String moduleId) {
            List<Module> all = new ArrayList<Module>(modules);
            all.add(welcome);
            for (Module module : all) {
                if (module == null || !moduleId.equals(module.moduleId)) {
                    continue;
                }
                String name = module.className;
                boolean more = name.endsWith("MoreFragment") || name.endsWith("LinksPageFragment");
                JsonObject json = module.blockSettings;
                if (json == null) {
                    if (!name.endsWith("MoreFragment") && !name.endsWith("GroupedPlacesFragment")) {
                        return null;
                    }
                    json = new JsonObject();
                }
                return GSON.fromJson(json, more ? PandaMoreBlockSettings.class : PandaPlacesBlockSettings.class);
            }
            return null;
        }
    }

    public String contentServerUrl;
    public String instagramServerUrl;
    public String imageServerUrl;

    private boolean loadsOfflineMap;
    private boolean placeFavoritingEnabled;
    private boolean showsAllPlacesInGroups;
    private boolean showsFavouritesInGroups;
    private List<String> placeTitleButtons;
    private SharingConfiguration sharing = new SharingConfiguration();
    private int sectionId;
    private Module welcome;
    private HomeScreenModel homeScreen;
    private SingleScreenInstructionModel instruction;
    private List<Module> modules = new ArrayList<Module>();

    public final transient ModuleConfiguration moduleConfiguration = new ModuleConfiguration();
    private transient List<PandaScreenModel> screenModels;
    private transient Context context;

    public static synchronized PandaConfiguration getInstance(Context ctx) {
        if (sInstance == null) {
            Context appContext = ctx.getApplicationContext();
            try (Reader reader = new InputStreamReader(appContext.getAssets().open(ASSET), "UTF-8")) {
                sInstance = GSON.fromJson(reader, PandaConfiguration.class);
            } catch (Exception e) {
                Log.e(TAG, "Cannot read " + ASSET, e);
            }
            if (sInstance == null) {
                sInstance = new PandaConfiguration();
            }
            sInstance.context = appContext;
        }
        return sInstance;
    }

    public boolean loadsOfflineMap() {
        return loadsOfflineMap;
    }

    public List<PandaSharingFeatures> activeSharingFeatures() {
        return sharing.features;
    }

    public boolean isPlaceFavoritingEnabled() {
        return placeFavoritingEnabled;
    }

    public boolean isPlaceSharingEnabled() {
        return sharing.features.contains(PandaSharingFeatures.PandaSharingFeaturePlace);
    }

    /** Null unless configured; when set, the place screen hides its favourite and share row. */
    public List<String> placeTitleButtons() {
        return placeTitleButtons;
    }

    public boolean showsAllPlacesInGroups() {
        return showsAllPlacesInGroups;
    }

    public boolean showsFavouritesInGroups() {
        return showsFavouritesInGroups;
    }

    public SharingConfiguration getSharingConfiguration() {
        return sharing;
    }

    /** The home screen of a bundle of sections, or null for a single-section app. */
    public HomeScreenModel homeScreenModel() {
        return homeScreen;
    }

    /** The section of a single-section app. */
    public int sectionId() {
        return sectionId;
    }

    /** The module of the welcome page, which is no tab, or null. */
    public String welcomeModuleId() {
        return welcome != null ? welcome.moduleId : null;
    }

    public SingleScreenInstructionModel instructionModel() {
        return instruction;
    }

    /** One model per tab, in the configured order; icons from the drawables, else the assets. */
    public synchronized List<PandaScreenModel> moduleFragmentsModels() {
        if (screenModels == null) {
            screenModels = new ArrayList<PandaScreenModel>();
            for (Module module : modules) {
                PandaScreenModel model = new PandaScreenModel();
                model.className = module.className;
                model.moduleId = module.moduleId;
                model.title = module.title;
                if (module.icon != null) {
                    Drawable icon = PandaImageHandler.tryGetDrawableFromDrawables(context, module.icon);
                    model.icon = icon != null ? icon : PandaImageHandler.tryGetDrawableFromAssets(context, module.icon);
                }
                screenModels.add(model);
            }
        }
        return screenModels;
    }
}
