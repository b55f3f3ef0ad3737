package com.velnenor.cinemapro.util.capability;

/**
 * Extended CapabilityItem type that can store ResolutionOptions class
 *
 * It always uses an empty name.
 *
 * See {@link ResolutionOptions}.
 */
public class ResolutionCapabilityItem extends CapabilityItem<ResolutionOptions> {
    /**
     * Only a value constructor exists, and the name is always empty.
     */
    ResolutionCapabilityItem(ResolutionOptions value) {
        super("", value);
    }

    /**
     * Default is the empty ResolutionOptions: no sizes and an empty default size.
     */
    @Override
    ResolutionOptions getDefaultValue() {
        return new ResolutionOptions();
    }
}
