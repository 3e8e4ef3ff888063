/*
 * Columns of the two scene rows: the stock row's column follows its place before the home row.
 */
package io.github.solvatra.xiaobu;

final class SceneSlots {

    private SceneSlots() {}

    /** 0 when the stock row comes first, 1 when the home row does, -1 when either is missing. */
    static int stockColumn(int idxStock, int idxHome) {
        if (idxStock < 0 || idxHome < 0) return -1;
        return idxStock < idxHome ? 0 : 1;
    }

    /** The home row takes the column the stock row does not; an unknown stock column gives 0. */
    static int homeColumn(int stockCol) {
        return stockCol == 0 ? 1 : 0;
    }
}
