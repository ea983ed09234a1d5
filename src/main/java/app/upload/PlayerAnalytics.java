package app.upload;

import app.model.RequestParams;
import app.model.Game;
import app.model.Video;

import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;

import org.json.JSONObject;

public final class PlayerAnalytics
{
  /**
   * Routes by view type. Any other player type records nothing.
   */
  public static void trackEvent(GalveraGenericVideoPlayerView paramView, String paramString)
  {
    if (paramView instanceof com.galvera.Galvera.view.videoplayer.d_2)
    {
      trackVideoPlayerEvent((com.galvera.Galvera.view.videoplayer.d_2)paramView, paramString, null);
      return;
    }
    if (paramView instanceof com.galvera.Galvera.view.videoplayer.a_2)
    {
      trackEditorEvent((com.galvera.Galvera.view.videoplayer.a_2)paramView, paramString);
      return;
    }
    new StringBuilder("No analytics setup for player type ").append(paramView.toString());
  }
  
  /**
   * With a null view only the event type and the given JSON are used. Video fields need both a
   * view and a video.
   */
  public static void trackPlayerEvent(GalveraGenericVideoPlayerView paramView, String paramString, JSONObject paramJSONObject, Video paramVideo)
  {
    RequestParams localEventData = new RequestParams(paramJSONObject);
    if (paramString != null) {
      localEventData.put("eventType", paramString);
    }
    if (paramView != null)
    {
      int duration = paramView.getDuration();
      int currentPosition = paramView.getCurrentPosition();
      localEventData.put("videoDuration", duration);
      localEventData.put("currentVideoPosition", currentPosition);
      localEventData.put("view", "player");
      localEventData.put("playerType", "app");
      if (paramVideo != null)
      {
        // Prefer the video's own game id, fall back to the id of its game.
        int i = -1;
        int j = paramVideo.game_id;
        if (j <= 0)
        {
          Game localGame = paramVideo.game;
          if (localGame != null)
          {
            j = localGame.id;
            if (j > 0) {
              i = j;
            }
          }
        }
        else
        {
          i = j;
        }
        localEventData.put("videoId", paramVideo.id);
        // Holds -1 when neither the video nor its game has a positive id.
        localEventData.put("gameId", i);
      }
    }
    AnalyticsSession.flushEvents();
  }
  
  /**
   * Same fields as the player path, but with view "editor" and no video or game id.
   */
  public static void trackEditorEvent(com.galvera.Galvera.view.videoplayer.a_2 paramEditorView, String paramString)
  {
    RequestParams localEventData = new RequestParams(null);
    if (paramString != null) {
      localEventData.put("eventType", paramString);
    }
    if (paramEditorView != null)
    {
      int duration = paramEditorView.getDuration();
      int currentPosition = paramEditorView.getCurrentPosition();
      localEventData.put("videoDuration", duration);
      localEventData.put("currentVideoPosition", currentPosition);
      localEventData.put("view", "editor");
      localEventData.put("playerType", "app");
    }
    AnalyticsSession.flushEvents();
  }
  
  /**
   * Same as trackVideoPlayerEvent; both take the video from the view.
   */
  public static void trackVideoEvent(com.galvera.Galvera.view.videoplayer.d_2 paramPlayerView, String paramString, JSONObject paramJSONObject)
  {
    trackPlayerEvent(paramPlayerView, paramString, paramJSONObject, paramPlayerView.getVideo());
  }
  
  public static void trackVideoPlayerEvent(com.galvera.Galvera.view.videoplayer.d_2 paramPlayerView, String paramString, JSONObject paramJSONObject)
  {
    trackPlayerEvent(paramPlayerView, paramString, paramJSONObject, paramPlayerView.getVideo());
  }
}
