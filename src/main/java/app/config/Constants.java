/*
 * Enums naming the app's display types, forum display modes and a screen name.
 */
package app.config;

public class Constants {
    public enum DisplayType {All, Search, Module, Media, FeedGroup, FeedQuery, Download, Preview}

    public enum DisplayMode {Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search}

    public enum ScreenName {FeedArticleView}
}
