// Stand-in for the core's module type: a module that plugs into EOCore and names its config file.
package com.ibm.eo.model;

public interface EOLifecycleObject {

    /**
     * The name of the module's JSON config file on the classpath.
     */
    String getConfigFileName();
}
