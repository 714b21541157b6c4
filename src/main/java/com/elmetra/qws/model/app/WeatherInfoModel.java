/*
 * Holds a two-day weather summary built from an AMap LocalWeatherForecast and turns it into
 * display strings and a riding hint. Each WeatherDetailModel constructor call takes one day of the
 * forecast by offset and copies its weather, temperatures and wind power. It then derives prompt
 * from those fields. The outer model only groups today's and tomorrow's details with a success
 * flag. Methods marked serialize=false are display helpers that fastjson leaves out when writing
 * the object.
 */
package com.elmetra.qws.model.app;

import com.alibaba.fastjson.annotation.JSONField;
import com.amap.api.services.weather.LocalDayWeatherForecast;
import com.amap.api.services.weather.LocalWeatherForecast;
import com.elmetra.qws.utils.RegexUtils;

import java.io.Serializable;

public class WeatherInfoModel implements Serializable{
    public boolean success;

    /** 当天的天气数据 */
    public WeatherDetailModel todayWeatherDetail;

    /** 明天的天气数据 */
    public WeatherDetailModel tomorrowWeatherDetail;

    public WeatherInfoModel() {
    }

    public WeatherInfoModel(boolean success, WeatherDetailModel todayWeatherDetail, WeatherDetailModel tomorrowWeatherDetail) {
        this.success = success;
        this.todayWeatherDetail = todayWeatherDetail;
        this.tomorrowWeatherDetail = tomorrowWeatherDetail;
    }

    @Override
    public String toString() {
        return "WeatherInfoModel{" +
                "success=" + success +
                ", todayWeatherDetail=" + todayWeatherDetail +
                ", tomorrowWeatherDetail=" + tomorrowWeatherDetail +
                '}';
    }

    /**
     * 天气数据详情
     */
    public static class WeatherDetailModel implements Serializable {
        /** 天气数据获取的时间 */
        public String time;

        /** 天气现象 */
        public String weather;

        /** 晚上的温度 */
        public int nightTemp;

        /** 白天的温度 */
        public int dayTemp;

        /** 更新天气数据的时间 */
        public String reportTime;

        /** 城市 */
        public String city;

        /** 骑行提示 */
        public String prompt;

        /** 风力级别*/
        public String wind;

        public WeatherDetailModel() {
        }

        /**
         * offset picks one entry of the forecast's day list, so it must be below the list size or
         * get throws IndexOutOfBoundsException; the temperatures arrive as text and parseInt
         * throws NumberFormatException for anything non-numeric.
         */
        public WeatherDetailModel(String time, LocalWeatherForecast weatherForecast, int offset) {
            this.time = time;

            LocalDayWeatherForecast localDayWeatherForecast = weatherForecast.getWeatherForecast().get(offset);
            weather = localDayWeatherForecast.getDayWeather();
            nightTemp = Integer.parseInt(localDayWeatherForecast.getNightTemp());
            dayTemp = Integer.parseInt(localDayWeatherForecast.getDayTemp());
            wind = localDayWeatherForecast.getDayWindPower();

            reportTime = weatherForecast.getReportTime();
            city = weatherForecast.getCity();
            // Must run after the assignments above, since getPrompt reads weather, nightTemp and
            // wind.
            prompt = getPrompt();
        }

        /**
         * 获取骑行提示
         * @return 骑行提示
         */
        private String getPrompt(){
            // Only the night temperature counts: 25 or above gives the sun-protection hint, 6 to
            // 24 the general safety hint, and 5 or below the keep-warm hint; for example,
            // nightTemp 5 falls to the last branch.
            int temp = nightTemp; //取夜里的温度
            if ("晴".equals(weather)) {
                if (temp >= 25){
                    return "出行注意防晒";
                } else if (temp > 5 && temp < 25) {
                    return "出行注意安全";
                } else {
                    return "出行注意御寒";
                }
            } else if ("多云".equals(weather)) {
                // Cloudy here and overcast below both give the safety hint unless isWindNormal
                // reports strong wind, in which case going out is advised against.
                if (isWindNormal())
                    return "出行注意安全";
                else
                    return "不宜出行";
            } else if ("阴".equals(weather)) {
                if(isWindNormal())
                    return "出行注意安全";
                else
                    return "不宜出行";
            } else if ("阵雨".equals(weather)) {
                // Showers, thunder, sleet, freezing rain and light to heavy rain or snow all ask
                // for a raincoat; graded labels are matched by prefix and thunder labels by
                // contains, so the first matching branch decides.
                return "出行带雨衣";
            } else if (weather.contains("雷阵雨")) {
                return "出行带雨衣";
            } else if ("雷阵雨并伴有冰雹".equals(weather)) {
                return "出行带雨衣";
            } else if ("雨夹雪".equals(weather)) {
                return "出行带雨衣";
            } else if (weather.startsWith("小雨") || "冻雨".equals(weather)) {
                return "出行带雨衣";
            } else if (weather.startsWith("中雨")) {
                return "出行带雨衣";
            } else if (weather.startsWith("大雨")) {
                return "出行带雨衣";
            } else if (weather.startsWith("暴雨") || weather.startsWith("大暴雨")  || weather.startsWith("特大暴雨") ) {
                return "不宜出行";
            } else if ("阵雪".equals(weather) || weather.startsWith("小雪") || weather.startsWith("弱高吹雪")) {
                return "出行带雨衣";
            } else if (weather.startsWith("中雪")) {
                return "出行带雨衣";
            } else if (weather.startsWith("大雪")) {
                return "出行带雨衣";
            } else if ("暴雪".equals(weather)) {
                return "不宜出行";
            } else if ("雾".equals(weather) || "轻霾".equals(weather) || "霾".equals(weather)) {
                return "不宜出行";
            } else if ("沙尘暴".equals(weather) || "扬沙".equals(weather) || "浮尘".equals(weather) || "强沙尘暴".equals(weather)) {
                return "不宜出行";
            } else if ("飑".equals(weather) || "龙卷风".equals(weather)) {
                return "不宜出行";
            } else {
                // Unlisted labels get an empty prompt, so showPrompt then shows time alone.
                return "";
            }
        }

        /**
         * 显示提示
         *
         * @return 提示
         */
        public String showPrompt() {
            // Plain concatenation with no separator; a null part prints as the text null.
            return time + prompt;
        }

        /**
         * 风力级别是否正常
         */
        @JSONField(serialize = false)
        public boolean isWindNormal() {
            // Reads the first run of digits from wind. A label containing '<' allows up to 6 and
            // any other label allows up to 5: '<6' and '5' are normal, but '6' is not. A label
            // with no digits at all counts as normal.
            String windNum = RegexUtils.findFirst(wind, "[0-9]{1,}");
            boolean normal = true;
            if (wind.contains("<")) {
                if (windNum != null && Integer.parseInt(windNum) > 6 ) {
                    normal = false;
                }
            } else { // 级别大于5 的不行
                if (windNum != null && Integer.parseInt(windNum) > 5 ) {
                    normal = false;
                }
            }
            return normal;
        }

        @JSONField(serialize = false)
        public String showWind() {

            // Wraps the raw wind text unchanged; for example, wind '3' gives '风力3级'.
            return String.format("风力%s级", wind);
        }

        @JSONField(serialize = false)
        public String showTemp() {
            // Night comes first: nightTemp 12 and dayTemp 20 give '12/20°'.
            return String.format("%s/%s°", nightTemp, dayTemp);
        }

        @Override
        public String toString() {
            return "WeatherDetailModel{" +
                    "time='" + time + '\'' +
                    ", weather='" + weather + '\'' +
                    ", nightTemp='" + nightTemp + '\'' +
                    ", dayTemp='" + dayTemp + '\'' +
                    ", reportTime='" + reportTime + '\'' +
                    ", city='" + city + '\'' +
                    ", prompt='" + prompt + '\'' +
                    ", wind='" + wind + '\'' +
                    '}';
        }
    }


}
