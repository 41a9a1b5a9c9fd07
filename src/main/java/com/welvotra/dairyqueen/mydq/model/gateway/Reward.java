package com.welvotra.dairyqueen.mydq.model.gateway;

/**
 * What an offer costs in loyalty points. The id is numeric but travels as a string.
 */
public class Reward {
    private String rewardId;
    private Integer level;

    public String getRewardId() {
        return rewardId;
    }

    public Integer getLevel() {
        return level;
    }
}
