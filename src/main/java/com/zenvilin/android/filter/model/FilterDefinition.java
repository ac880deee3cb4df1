/*
 * Immutable description of one filter, made only through its nested Builder: callers chain
 * setters, then build copies the builder's values into final fields, so a definition cannot change
 * afterwards.
 */
package com.zenvilin.android.filter.model;

/**
 * What a filter is made of: the shader type, the lookup image path, the blend mode and its
 * parameters, the pack (group) it belongs to, and whether it is locked.
 */
public class FilterDefinition {

    private final int id;
    private final String name;
    private final int groupId;
    private final int type;
    private final String path;
    private final int blendMode;
    private final String params;
    private final boolean locked;

    /**
     * Private so that only Builder.build creates instances; it reads the builder's values once, at
     * that moment.
     */
    private FilterDefinition(Builder builder) {
        id = builder.id;
        name = builder.name;
        groupId = builder.groupId;
        type = builder.type;
        path = builder.path;
        blendMode = builder.blendMode;
        params = builder.params;
        locked = builder.locked;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getGroupId() {
        return groupId;
    }

    public int getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public int getBlendMode() {
        return blendMode;
    }

    public String getParams() {
        return params;
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * Unset fields keep these defaults: 0 for the numbers, false for locked, and an empty string
     * rather than null for name, path and params; setters store their argument unchecked, so an
     * explicit null replaces the empty default.
     */
    public static class Builder {
        private int id;
        private String name = "";
        private int groupId;
        private int type;
        private String path = "";
        private int blendMode;
        private String params = "";
        private boolean locked;

        /**
         * Each setter returns the same builder so calls chain, as in new
         * Builder().setId(3).setGroupId(1).build().
         */
        public Builder setId(int id) {
            this.id = id;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setGroupId(int groupId) {
            this.groupId = groupId;
            return this;
        }

        public Builder setType(int type) {
            this.type = type;
            return this;
        }

        public Builder setPath(String path) {
            this.path = path;
            return this;
        }

        public Builder setBlendMode(int blendMode) {
            this.blendMode = blendMode;
            return this;
        }

        public Builder setParams(String params) {
            this.params = params;
            return this;
        }

        public Builder setLocked(boolean locked) {
            this.locked = locked;
            return this;
        }

        /**
         * Each call returns a new definition from the values set so far, so one builder can
         * produce several, and later setter calls affect only later builds.
         */
        public FilterDefinition build() {
            return new FilterDefinition(this);
        }
    }
}
