// Content script of the built-in video extension: reports whether this frame has a video and,
// when the app asks, puts the frame's video full screen (a playing one first).
const port = browser.runtime.connectNative("videofs");
let hasVideo = null;

function report() {
  const now = document.querySelector("video") !== null;
  if (now === hasVideo) return;
  hasVideo = now;
  port.postMessage({ type: "video-state", hasVideo: now });
}

port.onMessage.addListener((message) => {
  if (message.action !== "enter-fullscreen") return;
  const videos = Array.from(document.querySelectorAll("video"));
  const video = videos.find((v) => !v.paused && !v.ended) || videos[0];
  if (video && !document.fullscreenElement) video.requestFullscreen().catch(() => {});
});

report();
new MutationObserver(report).observe(document.documentElement, { childList: true, subtree: true });
