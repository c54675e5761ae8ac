package cn.m4399.recharge.model;

/**
 * A card type shown in the card grid: the pay code of the card and its name.
 */
public class CardItem {
    public final int code;
    public final String name;

    public CardItem(int code, String name) {
        this.code = code;
        this.name = name;
    }
}
