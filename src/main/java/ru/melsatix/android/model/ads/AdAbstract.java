/*
 * Serializable base for ads, holding a kind that defaults to AD.
 */
package ru.melsatix.android.model.ads;

import java.io.Serializable;

public class AdAbstract implements Serializable {
    private static final long serialVersionUID = 58195261665948502L;
    public AdKind kind;

    public AdAbstract() {
        kind = AdKind.AD;
    }
}
