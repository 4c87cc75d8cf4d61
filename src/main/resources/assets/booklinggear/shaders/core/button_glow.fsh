#version 150

uniform sampler2D GlowMask;

// x: body unit in window pixels, y: time in seconds, z: opacity, w: 1 when GlowMask holds the
// widget's mask, 0 for a plain rectangle.
uniform vec4 Frame;
// Map a window point, in body units, to GlowMask coordinates. MaskRow0.w is the glow reach.
uniform vec4 MaskRow0;
uniform vec4 MaskRow1;
// Map a window point, in body units, to coordinates centred on the widget. The w components
// are the widget's half extents.
uniform vec4 SparkRow0;
uniform vec4 SparkRow1;

out vec4 fragColor;

void main() {
    vec3 point = vec3(gl_FragCoord.xy / Frame.x, 1.0);
    float falloff;
    float ink;
    if (Frame.w > 0.5) {
        // Red is the distance to the ink as a fraction of the reach, green the ink itself.
        vec4 mask = texture(GlowMask, vec2(dot(MaskRow0.xyz, point), dot(MaskRow1.xyz, point)));
        falloff = 1.0 - mask.r;
        ink = mask.g;
    } else {
        vec2 centred = vec2(dot(SparkRow0.xyz, point), dot(SparkRow1.xyz, point));
        float gap = length(max(abs(centred) - vec2(SparkRow0.w, SparkRow1.w), 0.0));
        falloff = 1.0 - clamp(gap / MaskRow0.w, 0.0, 1.0);
        ink = gap > 0.0 ? 0.0 : 1.0;
    }
    float pulse = 0.8 + 0.2 * sin(Frame.y * 2.5);
    float glow = falloff * falloff * (1.0 - ink) * pulse * Frame.z;
    fragColor = vec4(1.0, 0.85, 0.45, glow);
}
