/*
 * Wraps a list of other ads as one ad of kind CROSS; the list reference is stored as given, not
 * copied.
 */
package ru.melsatix.android.model.ads;

import java.util.List;

public class AdCross extends AdAbstract {

    private static final long serialVersionUID = 8190177399617660513L;

    public List<AdAbstract> ads;

    public AdCross(List<AdAbstract> ads) {
        this.kind = AdKind.CROSS;
        this.ads = ads;
    }
}
