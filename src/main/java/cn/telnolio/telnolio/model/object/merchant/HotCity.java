package cn.telnolio.telnolio.model.object.merchant;

/*
 * 热门城市
 * */
public class HotCity {
    /**
     * Fields start as empty strings, so an unfilled city never reads as null.
     */
    public String Id = "";//热门城市Id
    public String CityId = "";//城市Id
    public String CityName = "";//城市名
}
