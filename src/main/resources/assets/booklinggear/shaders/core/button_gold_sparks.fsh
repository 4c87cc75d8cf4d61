#version 150

uniform sampler2D GoldMask;

// x: body unit in window pixels, y: phase in the six-second spark cycle, z: opacity, w: number
// of spark sites in use.
uniform vec4 Frame;
// Spark sites: mask u, mask v, a random value in [0, 1) and 1.
uniform vec4 GoldSite0;
uniform vec4 GoldSite1;
uniform vec4 GoldSite2;
uniform vec4 GoldSite3;
uniform vec4 GoldSite4;
uniform vec4 GoldSite5;
uniform vec4 GoldSite6;
uniform vec4 GoldSite7;
// Map a window point, in body units, to coordinates centred on the widget. The w components
// are the widget's half extents.
uniform vec4 SparkRow0;
uniform vec4 SparkRow1;

out vec4 fragColor;

// A small four-pointed star at the site, twinkling once per cycle at its own random offset.
float spark(vec4 site, float index, vec2 centred, vec2 halfSize) {
    if (index >= Frame.w) {
        return 0.0;
    }
    vec2 offset = abs(centred - vec2((site.x - 0.5) * 2.0 * halfSize.x, (0.5 - site.y) * 2.0 * halfSize.y));
    float core = max(0.0, 1.0 - length(offset) / 0.12);
    float rays = max(0.0, 1.0 - offset.x * 4.0 - offset.y * 40.0) + max(0.0, 1.0 - offset.y * 4.0 - offset.x * 40.0);
    float twinkle = max(0.0, sin((Frame.y / 6.0 + site.z) * 6.2831853));
    return (core + rays) * twinkle;
}

void main() {
    vec3 point = vec3(gl_FragCoord.xy / Frame.x, 1.0);
    vec2 centred = vec2(dot(SparkRow0.xyz, point), dot(SparkRow1.xyz, point));
    vec2 halfSize = vec2(SparkRow0.w, SparkRow1.w);
    float gold = texture(GoldMask, vec2(centred.x / (2.0 * halfSize.x) + 0.5, 0.5 - centred.y / (2.0 * halfSize.y))).r;
    float light = spark(GoldSite0, 0.0, centred, halfSize) + spark(GoldSite1, 1.0, centred, halfSize)
            + spark(GoldSite2, 2.0, centred, halfSize) + spark(GoldSite3, 3.0, centred, halfSize)
            + spark(GoldSite4, 4.0, centred, halfSize) + spark(GoldSite5, 5.0, centred, halfSize)
            + spark(GoldSite6, 6.0, centred, halfSize) + spark(GoldSite7, 7.0, centred, halfSize);
    // Blended additively, weighted by the destination alpha.
    fragColor = vec4(vec3(1.0, 0.86, 0.5) * gold * light * Frame.z, 1.0);
}
