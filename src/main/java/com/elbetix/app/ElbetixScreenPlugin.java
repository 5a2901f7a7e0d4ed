package com.elbetix.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Registered by MainActivity; no native method of it is called from this code. */
@CapacitorPlugin(name = "ElbetixScreen")
public class ElbetixScreenPlugin extends Plugin {}
