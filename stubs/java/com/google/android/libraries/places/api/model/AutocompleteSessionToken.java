// Stand-in for Google Places' AutocompleteSessionToken (com.google.android.libraries.places.api.model): nothing is billed here.
package com.google.android.libraries.places.api.model;

public final class AutocompleteSessionToken {

    private AutocompleteSessionToken() {
    }

    public static AutocompleteSessionToken newInstance() {
        return new AutocompleteSessionToken();
    }
}
