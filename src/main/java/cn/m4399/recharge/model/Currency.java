package cn.m4399.recharge.model;

/**
 * The game currency: its name and how many of it one yuan buys.
 */
public class Currency {
    private final String name;
    private final int rate;

    public Currency(String name, int rate) {
        this.name = name;
        this.rate = rate;
    }

    public String getName() {
        return name;
    }

    public int getRate() {
        return rate;
    }
}
