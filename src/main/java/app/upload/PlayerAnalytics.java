/*
 * Gathers video player or editor state into a RequestParams event. The event holds the event type,
 * duration, current position, view kind and a fixed player type, plus the video and game ids for
 * player views that have a video. trackEvent picks the player or editor path by the view's runtime
 * type, and the player entry points fetch the view's video and pass it on. Every tracking path
 * ends by calling AnalyticsSession.flushEvents.
 */
package app.upload;

import app.model.RequestParams;
import app.model.Game;
import app.model.Video;

import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.GalveraVideoEditorView;
import com.galvera.Galvera.view.videoplayer.GalveraVideoPlayerView;

import org.json.JSONObject;

public final class PlayerAnalytics
{
  public static void trackEvent(GalveraGenericVideoPlayerView view, String eventType)
  {
    // Views of any other type are ignored, and a player view is tracked with no extra JSON data.
    if (view instanceof GalveraVideoPlayerView)
    {
      trackVideoPlayerEvent((GalveraVideoPlayerView)view, eventType, null);
      return;
    }
    if (view instanceof GalveraVideoEditorView)
    {
      trackEditorEvent((GalveraVideoEditorView)view, eventType);
    }
  }
  
  public static void trackPlayerEvent(GalveraGenericVideoPlayerView view, String eventType, JSONObject data, Video video)
  {
    RequestParams eventData = new RequestParams(data);
    if (eventType != null) {
      eventData.put("eventType", eventType);
    }
    // Without a view, only the event type is set and the video is skipped even when one is given.
    if (view != null)
    {
      int duration = view.getDuration();
      int currentPosition = view.getCurrentPosition();
      eventData.put("videoDuration", duration);
      eventData.put("currentVideoPosition", currentPosition);
      eventData.put("view", "player");
      eventData.put("playerType", "app");
      if (video != null)
      {
        // Prefer the video's own game id, fall back to the id of its game.
        int gameId = -1;
        // -1 is sent when neither id is positive. For example, game_id 7 gives 7, game_id 0 with
        // game.id 42 gives 42, and game_id 0 with no game gives -1.
        int id = video.game_id;
        if (id <= 0)
        {
          Game game = video.game;
          if (game != null)
          {
            id = game.id;
            if (id > 0) {
              gameId = id;
            }
          }
        }
        else
        {
          gameId = id;
        }
        eventData.put("videoId", video.id);
        eventData.put("gameId", gameId);
      }
    }
    AnalyticsSession.flushEvents();
  }
  
  public static void trackEditorEvent(GalveraVideoEditorView editorView, String eventType)
  {
    RequestParams eventData = new RequestParams(null);
    if (eventType != null) {
      eventData.put("eventType", eventType);
    }
    if (editorView != null)
    {
      int duration = editorView.getDuration();
      int currentPosition = editorView.getCurrentPosition();
      eventData.put("videoDuration", duration);
      eventData.put("currentVideoPosition", currentPosition);
      eventData.put("view", "editor");
      eventData.put("playerType", "app");
    }
    AnalyticsSession.flushEvents();
  }
  
  public static void trackVideoEvent(GalveraVideoPlayerView playerView, String eventType, JSONObject data)
  {
    // playerView must not be null, because its video is read before trackPlayerEvent's null check.
    trackPlayerEvent(playerView, eventType, data, playerView.getVideo());
  }
  
  public static void trackVideoPlayerEvent(GalveraVideoPlayerView playerView, String eventType, JSONObject data)
  {
    trackPlayerEvent(playerView, eventType, data, playerView.getVideo());
  }
}
