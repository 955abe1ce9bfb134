/*
 * Holds, as constants, the server addresses for subtitle search, licence key checks and key
 * purchase.
 */
package com.synerex.mdplayer.core;

/**
 * Routes of the maker's server.
 */
public class ServerPath {
    public static final String SEARCH_SUBTITLE = "http://media.example/subtitle/search.php";
    public static final String CHECK_KEY = "http://media.example/license/check_key.php";
    public static final String BUY_KEY = "http://media.example/license/buy.php";
}
