package com.velvevik.waqqitha;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * The update plugin that MainActivity registers. It has no methods yet.
 */
@CapacitorPlugin(name = "WqUpdate")
public class WqUpdatePlugin extends Plugin {
}
