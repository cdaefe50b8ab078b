/*
 * Holds a film's details and lets it pass between Android components as a Parcelable. A Parcel
 * keeps no field names, so writeToParcel and readFromParcel must handle the fields in exactly the
 * same order and with the same types. CREATOR rebuilds an object through the Parcel constructor,
 * which hands all the work to readFromParcel. Each of the two string arrays goes out as a length
 * followed by the array, and the array part is left out when the length is 0.
 */
package cn.telnolio.telnolio.model.object.gift_ticket;

import android.os.Parcel;
import android.os.Parcelable;

public class TicketFilm implements Parcelable {
    public String filmNo;//String 电影编号
    public String cName;//String 电影名字
    public String lang;//String 语言
    public int duration;//int 时长 (分钟)

    public String filmType;//String 电影类型 枚举支持：动作、爱情、科幻、恐怖、纪录；
    public String byCompany;//String 发行公司
    public String director;//String 导演
    public String actors;//String 演员表
    public String memo;//String 电影简介

    public String firstDate;//String 上映时间
    public String poster;//String 海报
    public String thumbnail;//String 缩略图
    public String[] still;//String[] 剧照
    public String[] video;//String[] 视频剪辑

    public double score;//评分
    public double imdbScore;//imdb评分
    public int numOfPerson;//int 评分人数
    public int numOfCinemas;//int院线上映影院数量
    public int numOfShows;//int院线近期上映场次数量
    public String clientUrl;//webview地址
    public String originArea;//原产地、地区
    public String showType;//放映类型


    /**
     * Android looks up this public static field by the name CREATOR to unparcel single films and
     * arrays of them.
     */
    public static final Creator<TicketFilm> CREATOR = new Creator<TicketFilm>() {
        @Override
        public TicketFilm createFromParcel(Parcel source) {
            return new TicketFilm(source);                    //从parcel中读数据
        }

        @Override
        public TicketFilm[] newArray(int size) {
            return new TicketFilm[size];
        }                        //创建长度为size的TicketFilm数组
    };

    /**
     * Builds an empty film whose fields are then filled directly; every field keeps its Java
     * default.
     */
    public TicketFilm() {

    }

    /**
     * Called by CREATOR; all state comes from readFromParcel.
     */
    public TicketFilm(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Reads from the Parcel's current position in the writer's order; since it is public, it can
     * also refill an existing object.
     */
    public void readFromParcel(Parcel in) {
        filmNo = in.readString();
        cName = in.readString();
        lang = in.readString();
        duration = in.readInt();
        filmType = in.readString();
        byCompany = in.readString();
        director = in.readString();
        actors = in.readString();
        memo = in.readString();
        firstDate = in.readString();
        poster = in.readString();
        thumbnail = in.readString();

        // The length prefix written by writeToParcel uses 0 for both a null and an empty array, so
        // either one comes back as null and no array is read. For example, three stills write 3
        // and then the array, and this branch allocates 3 slots and fills them.
        int stillLength = in.readInt();
        if (stillLength > 0) {
            still = new String[stillLength];
            in.readStringArray(still);
        }
        // Same length-then-array scheme as still, read after it because it was written after it.
        int videoLength = in.readInt();
        if (videoLength > 0) {
            video = new String[videoLength];
            in.readStringArray(video);
        }
        score = in.readDouble();
        imdbScore = in.readDouble();
        numOfPerson = in.readInt();
        numOfCinemas = in.readInt();
        numOfShows = in.readInt();
        clientUrl = in.readString();
        originArea = in.readString();
        showType = in.readString();
    }

    /**
     * Returns 0 because the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.filmNo);
        dest.writeString(this.cName);
        dest.writeString(this.lang);
        dest.writeInt(this.duration);
        dest.writeString(this.filmType);
        dest.writeString(this.byCompany);
        dest.writeString(this.director);
        dest.writeString(this.actors);
        dest.writeString(this.memo);
        dest.writeString(this.firstDate);
        dest.writeString(this.poster);
        dest.writeString(this.thumbnail);

        // the array itself is written only when non-empty, matching readFromParcel
        if (still == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(this.still.length);
        }
        // The reader skips the array when the prefix is 0, so writing an empty array here would
        // leave an extra value it never reads and shift score and every later field.
        if (still != null && still.length > 0) {
            dest.writeStringArray(this.still);
        }
        // Video follows the same rule as still and must come after it, because the reader handles
        // still first.
        if (video == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(this.video.length);
        }
        if (video != null && video.length > 0) {
            dest.writeStringArray(this.video);
        }
        // From here on, the doubles, ints and strings must keep the same order as in
        // readFromParcel.
        dest.writeDouble(this.score);
        dest.writeDouble(this.imdbScore);
        dest.writeInt(this.numOfPerson);
        dest.writeInt(this.numOfCinemas);
        dest.writeInt(this.numOfShows);

        dest.writeString(this.clientUrl);
        dest.writeString(this.originArea);
        dest.writeString(this.showType);
    }
}
