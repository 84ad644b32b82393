// Stand-in for the Kakao SDK's Account (with its Profile, AgeRange and Gender).
package com.kakao.sdk.user.model;

/**
 * Keeps only five of the Kakao SDK's account fields; flags such as emailNeedsAgreement are absent
 * here.
 */
public class Account {

    public enum AgeRange { AGE_0_9, AGE_10_14, AGE_15_19, AGE_20_29, AGE_30_39, AGE_40_49, AGE_50_59, AGE_60_69, AGE_70_79, AGE_80_89, AGE_90_ABOVE, UNKNOWN }

    public enum Gender { FEMALE, MALE, UNKNOWN }

    /**
     * Lacks the SDK's thumbnailImageUrl.
     */
    public static class Profile {

        private final String nickname;
        private final String profileImageUrl;

        public Profile(String nickname, String profileImageUrl) {
            this.nickname = nickname;
            this.profileImageUrl = profileImageUrl;
        }

        public String getNickname() {
            return nickname;
        }

        public String getProfileImageUrl() {
            return profileImageUrl;
        }
    }

    private final Profile profile;
    private final String email;
    private final AgeRange ageRange;
    private final String birthday;
    private final Gender gender;

    public Account(Profile profile, String email, AgeRange ageRange, String birthday, Gender gender) {
        this.profile = profile;
        this.email = email;
        this.ageRange = ageRange;
        this.birthday = birthday;
        this.gender = gender;
    }

    public Profile getProfile() {
        return profile;
    }

    public String getEmail() {
        return email;
    }

    public AgeRange getAgeRange() {
        return ageRange;
    }

    public String getBirthday() {
        return birthday;
    }

    public Gender getGender() {
        return gender;
    }
}
