precision mediump float;
uniform sampler2D uTexture;
uniform sampler2D uWatermark;
varying vec2 vTextureCoord;

void main() {
    vec4 frame = texture2D(uTexture, vTextureCoord);
    vec4 mark = texture2D(uWatermark, vTextureCoord);
    gl_FragColor = vec4(mix(frame.rgb, mark.rgb, mark.a), frame.a);
}
