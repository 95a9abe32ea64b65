package com.elvovex.dj_nofin_asia_remix_offline;

/**
 * Marks a component that keeps audio cache entries up to date.
 */
interface CacheStatusListener {
}
