package com.sonyericsson.mediaproxy.player.manager;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.sonyericsson.mediaproxy.player.IPlayer;
import com.sonyericsson.mediaproxy.player.manager.android.DefaultPlayerCreator;
import com.sonyericsson.mediaproxy.player.serviceplayer.ServicePlayerCreator;

import java.util.HashMap;
import java.util.Map;

/**
 * Singleton class to manage creators for individual players.
 */
public class PlayerCreatorManager {

    /** used intenally for default player {@link IPlayer} */
    public static final int OUTPUT_TYPE_DEFAULT = 0;

    /** output type served by the service player {@link IPlayer} */
    public static final int OUTPUT_TYPE_PLAYANYWHERE = 2;

    private static final boolean DOLOGGING = false;

    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static PlayerCreatorManager sInstance;

    /**
     * Keyed by output type. Registering a creator for an output that already has one replaces the
     * earlier creator.
     */
    private Map<Integer, PlayerCreator> mCreators = new HashMap<Integer, PlayerCreator>();

    private PlayerCreatorManager() {

        // default PlayerCreator registration if any.
        mCreators.put(OUTPUT_TYPE_PLAYANYWHERE, new ServicePlayerCreator());
    }

    public static PlayerCreatorManager getInstance() {
        if (sInstance == null) {
            sInstance = new PlayerCreatorManager();
        }
        return sInstance;
    }

    /**
     * Creates an {@link IPlayer} using the {@link PlayerCreator} registered for the given output.
     * Returns null if no creator is registered for that output.
     *
     * @param context current context.
     * @param output to create the player for.
     * @param utils options for a player
     * @return the created player, null if the output isn't known.
     */
    public IPlayer create(Context context, int output, Bundle utils) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null!");
        }

        // Makes OUTPUT_TYPE_DEFAULT resolvable even if nothing was registered for it. A creator
        // already set for that output is kept.
        prepareDefaultPlayerCreatorOnce(context);

        // An unknown output is logged and yields null rather than an exception, so callers must
        // check the result.
        PlayerCreator creator = mCreators.get(output);
        if (creator != null) {
            return creator.create(context, utils);
        } else {
            Log.e("MediaProxyPlayer", "no corresponding creator found! for output : " + output);
            return null;
        }
    }

    /**
     * Add {@link PlayerCreator} object to creators map for the given output.
     *
     * @param output the output type of the creator
     * @param creator the {@link PlayerCreator} object.
     */
    public void setPlayerCreatorForOutput(int output, PlayerCreator creator) {
        if (creator == null) {
            throw new IllegalArgumentException("PlayerCreater must not be null!");
        }
        mCreators.put(output, creator);
    }

    // Registers the default creator if nothing is registered for the default output yet.
    private void prepareDefaultPlayerCreatorOnce(Context context) {
        // Registers only when absent, so every call after the first is a single map lookup.
        PlayerCreator defaultPlayerCreator = mCreators.get(OUTPUT_TYPE_DEFAULT);
        if (defaultPlayerCreator == null) {
            defaultPlayerCreator = new DefaultPlayerCreator();
            mCreators.put(OUTPUT_TYPE_DEFAULT, defaultPlayerCreator);
        }
    }
}
